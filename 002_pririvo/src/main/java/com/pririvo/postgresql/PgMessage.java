package com.pririvo.postgresql;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Holds one protocol message: type byte, raw bytes with header, optional text body.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
public class PgMessage {
    private byte cmd;
    private String body; //text form of message
    private byte[] bytes;
}
