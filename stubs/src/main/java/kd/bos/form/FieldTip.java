// Stand-in for the Kingdee Cosmic platform: a tip on a field (e.g. a required field left empty).
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Error, Warning, Info }

    public enum FieldTipsTypes { notNull, others }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String message;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String message) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.message = message;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
