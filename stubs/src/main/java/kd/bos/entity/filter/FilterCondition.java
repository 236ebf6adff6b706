// Stand-in for the Kingdee Cosmic platform: the conditions a user enters in a filter grid, one row each.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    /** one condition: field, compare type (=, !=, >, <, like...) and value */
    public static class SimpleFilterRow implements Serializable {
        private String fieldName;
        private String compareType;
        private String value;

        public SimpleFilterRow() {
        }

        public SimpleFilterRow(String fieldName, String compareType, String value) {
            this.fieldName = fieldName;
            this.compareType = compareType;
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
