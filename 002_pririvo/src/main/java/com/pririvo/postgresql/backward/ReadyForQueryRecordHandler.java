/*
 * Takes the transaction status byte that follows the type and length header and reports it, ending
 * that connection's capture.
 */
package com.pririvo.postgresql.backward;

import com.pririvo.recording.IRecordingService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ReadyForQueryRecordHandler implements RecordHandler {
    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        recordingService.readyForQuery((char) dataBytes[5], socketThreadId);
    }
}
