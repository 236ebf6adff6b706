/*
 * One page of query results: the records of this page, the total matching count and the page size,
 * all fixed at construction. Only message can be changed, so a failed query can still return a
 * Page that carries its notice.
 */
package kd.epm.epbs.common.bean;

import java.util.List;

/**
 * 一页数据：本页记录、总条数与每页条数；查询失败时带提示
 */
public class Page<T> {

    private final List<T> records;
    private final long total;
    private final long size;
    private String message;

    public Page(List<T> records, long total, long size) {
        this.records = records;
        this.total = total;
        this.size = size;
    }

    public List<T> getRecords() {
        return records;
    }

    public long getTotal() {
        return total;
    }

    public long getSize() {
        return size;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
