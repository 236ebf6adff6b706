// Stand-in for the Kingdee Cosmic platform: the model of a list: the rows of its last query.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListModel {
    private final QueryResult queryResult = new QueryResult();

    private String entityId;

    /** the entity whose rows the list shows */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows of the last query of a list. */
    public static class QueryResult {
        private DynamicObjectCollection collection;
        private int dataCount;

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}
