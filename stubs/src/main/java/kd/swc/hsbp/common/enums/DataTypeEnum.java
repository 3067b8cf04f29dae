// Stand-in for the payroll base module's salary data types: the base-data id of each type and
// the mapping from a data type's show type. An amount is read as a number ("amount" maps to
// NUMBERIC), since callers handle amounts inside their numeric branch; AMOUNT only supplies its id.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMBERIC(1010L),
    AMOUNT(1020L),
    STRING(1030L),
    INTEGER(1040L),
    DATE(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    /** Type of a show type: "num", "amount", "text", "enum", "date" or "integer"; else null. */
    public static DataTypeEnum getDataType(String showType) {
        if (showType == null) {
            return null;
        }
        switch (showType.toLowerCase()) {
            case "num":
            case "amount":
                return NUMBERIC;
            case "text":
            case "enum":
                return STRING;
            case "date":
                return DATE;
            case "integer":
                return INTEGER;
            default:
                return null;
        }
    }
}
