/*
 * Maps PostgreSQL data types to their catalog OIDs and byte sizes, with -1 marking no fixed size.
 * toString renders array types in SQL style, and the companion lists the types offered as
 * supported, sorted by that rendered name.
 */
package com.pririvo.flowixsql.internal

/**
 * oid identifies the type on the wire and in pg_type, and size is the fixed byte length, or -1
 * when there is none.
 */
enum class PGType(val oid: Int, val size: Int) {
    /**
     * UNSPECIFIED uses OID 0, which lets the server infer a parameter's type.
     */
    UNSPECIFIED(0, -1),
    SMALLINT(21, 2), SMALLINT_ARRAY(1005, -1),
    INTEGER(23, 4), INTEGER_ARRAY(1007, -1),
    BIGINT(20, 8), BIGINT_ARRAY(1016, -1),
    TEXT(25, -1), TEXT_ARRAY(1009, -1),
    NUMERIC(1700, -1), NUMERIC_ARRAY(1231, -1),
    REAL(700, 4), REAL_ARRAY(1021, -1),
    DOUBLE(701, 8), DOUBLE_ARRAY(1022, -1),
    BOOL(16, 1), BOOL_ARRAY(1000, -1),
    DATE(1082, 4), DATE_ARRAY(1182, -1),
    TIME(1083, 8), TIME_ARRAY(1183, -1),
    TIMETZ(1266, 12), TIMETZ_ARRAY(1270, -1),
    TIMESTAMP(1114, 8), TIMESTAMP_ARRAY(1115, -1),
    TIMESTAMPTZ(1184, 8), TIMESTAMPTZ_ARRAY(1185, -1),
    BYTEA(17, -1), BYTEA_ARRAY(1001, -1),
    VARCHAR(1043, -1), VARCHAR_ARRAY(1015, -1),
    OID(26, 2), OID_ARRAY(1028, -1),
    BPCHAR(1042, -1), BPCHAR_ARRAY(1014, -1),
    MONEY(790, 8), MONEY_ARRAY(791, -1),
    NAME(19, 63), NAME_ARRAY(1003, -1),
    BIT(1560, -1), BIT_ARRAY(1561, -1),
    VOID(2278, -1),
    INTERVAL(1186, 16),
    CHAR(18, -1), CHAR_ARRAY(1002, -1),
    VARBIT(1562, -1), VARBIT_ARRAY(1563, -1),
    UUID(2950, 16), UUID_ARRAY(2951, -1),
    XML(142, -1), XML_ARRAY(143, -1),
    POINT(600, -1), POINT_ARRAY(1017, -1),
    BOX(603, -1), BOX_ARRAY(1020, -1),
    JSONB(3802, -1),
    JSON(114, -1), JSON_ARRAY(199, -1),
    REF_CURSOR(1790, -1), REF_CURSOR_ARRAY(2201, -1);

    /**
     * For example, INTEGER_ARRAY becomes INTEGER[]. No name contains _ARRAY except as its suffix,
     * so replace changes only that.
     */
    override fun toString(): String {
        val str = super.toString()
        return if (str.endsWith("_ARRAY")) {
            str.replace("_ARRAY", "[]")
        } else {
            str
        }
    }

    companion object {
        /**
         * Leaves out several entries, among them UNSPECIFIED, VOID, MONEY, BIT, VARBIT, BOX and
         * REF_CURSOR, as well as the NAME and OID arrays. Sorting by toString orders entries
         * alphabetically by their SQL-style names, so BIGINT comes before BIGINT[].
         */
        fun supportedTypes() =
            listOf(
                SMALLINT, SMALLINT_ARRAY,
                INTEGER, INTEGER_ARRAY,
                BIGINT, BIGINT_ARRAY,
                NUMERIC, NUMERIC_ARRAY,
                REAL, REAL_ARRAY,
                DOUBLE, DOUBLE_ARRAY,
                BOOL, BOOL_ARRAY,
                DATE, DATE_ARRAY,
                TIME, TIME_ARRAY,
                TIMETZ, TIMETZ_ARRAY,
                TIMESTAMP, TIMESTAMP_ARRAY,
                TIMESTAMPTZ, TIMESTAMPTZ_ARRAY,
                BYTEA, BYTEA_ARRAY,
                VARCHAR, VARCHAR_ARRAY,
                BPCHAR, BPCHAR_ARRAY,
                TEXT, TEXT_ARRAY,
                NAME, OID,
                INTERVAL,
                CHAR, CHAR_ARRAY,
                JSON, JSON_ARRAY,
                JSONB, XML, XML_ARRAY,
                UUID, UUID_ARRAY,
                POINT, POINT_ARRAY,
            ).sortedBy { it.toString() }
    }
}
