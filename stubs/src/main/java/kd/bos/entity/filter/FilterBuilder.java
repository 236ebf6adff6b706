// Stand-in for the Kingdee Cosmic platform: turns a filter grid's conditions on an entity into a query condition and its text.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String text = "";

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        StringBuilder sb = new StringBuilder();
        if (condition != null) {
            for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
                String cp = row.getCompareType() == null ? "=" : row.getCompareType();
                Object value = "like".equals(cp) ? "%" + row.getValue() + "%" : row.getValue();
                QFilter f = new QFilter(row.getFieldName(), cp, value);
                qFilter = qFilter == null ? f : qFilter.and(f);
                sb.append(sb.length() == 0 ? "" : " AND ").append(row.getFieldName()).append(' ').append(cp).append(' ').append(row.getValue());
            }
        }
        text = sb.toString();
    }

    /** the condition, null when the user entered none */
    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return new FilterObject();
    }

    /** the built filter's result: its text, one group */
    public class FilterObject {
        public FilterResult getFilterResult() {
            return new FilterResult();
        }
    }

    public class FilterResult {
        public String[] getFilterGroup() {
            return new String[]{text};
        }
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
