/*
 * Describes one result column of a mock rule and encodes it in the layout of a PostgreSQL
 * RowDescription field: the column name, a zero terminator, then table OID, column position, type
 * OID, type length, type modifier and format code. The values list supplies these numbers in the
 * order table OID, position, type OID, length, modifier, format, so it needs at least six entries.
 */
package com.pririvo.data;

import com.pririvo.postgresql.ByteConverter;

import java.util.List;

import lombok.Data;

@Data
public class MockField {

    String name;
    private List<Integer> values;

    public int positionInTable() {
        return values.get(1);
    }

    public byte[] toByteArray() {
        int tableOid = values.get(0);
        int typeOid = values.get(2);
        int length = values.get(3);
        int mod = values.get(4);
        int format = values.get(5);

        // Uses the platform default charset, so names outside ASCII may encode differently between
        // machines.
        byte[] columnLabelBytes = name.getBytes();

        // Name bytes plus terminator plus 18 fixed bytes (4+2+4+2+4+2); a name "id" gives 2+1+18 =
        // 21 bytes.
        byte[] result = new byte[columnLabelBytes.length + 1 + 18];
        byte[] tableOidBytes = new byte[4];
        byte[] positionInTableBytes = new byte[2];
        byte[] oidBytes = new byte[4];
        byte[] lengthBytes = new byte[2];
        byte[] modBytes = new byte[4];
        byte[] typeFormatBytes = new byte[2];

        ByteConverter.int4(tableOidBytes, 0, tableOid);
        ByteConverter.int2(positionInTableBytes, 0, positionInTable());
        ByteConverter.int4(oidBytes, 0, typeOid);
        ByteConverter.int2(lengthBytes, 0, length);
        ByteConverter.int4(modBytes, 0, mod);
        ByteConverter.int2(typeFormatBytes, 0, format);

        int position = 0;
        System.arraycopy(columnLabelBytes, 0, result, position, columnLabelBytes.length);
        position += columnLabelBytes.length;
        result[position] = 0;
        position++;
        System.arraycopy(tableOidBytes, 0, result, position, tableOidBytes.length);
        position += tableOidBytes.length;
        System.arraycopy(positionInTableBytes, 0, result, position, positionInTableBytes.length);
        position += positionInTableBytes.length;
        System.arraycopy(oidBytes, 0, result, position, oidBytes.length);
        position += oidBytes.length;
        System.arraycopy(lengthBytes, 0, result, position, lengthBytes.length);
        position += lengthBytes.length;
        System.arraycopy(modBytes, 0, result, position, modBytes.length);
        position += modBytes.length;
        System.arraycopy(typeFormatBytes, 0, result, position, typeFormatBytes.length);

        return result;
    }

}
