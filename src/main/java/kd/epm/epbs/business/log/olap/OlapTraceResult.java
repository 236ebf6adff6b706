/*
 * Holds one page of transaction trace records, or the error message from the query; the list
 * starts empty, and the message stays null unless an error is set.
 */
package kd.epm.epbs.business.log.olap;

import java.util.ArrayList;
import java.util.List;

/**
 * 多维库事务跟踪的查询结果：跟踪记录，或多维库返回的错误
 */
public class OlapTraceResult {

    private List<TransactionTraceInfo> infoList = new ArrayList<>();
    private String errorMessage;

    public List<TransactionTraceInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<TransactionTraceInfo> infoList) {
        this.infoList = infoList;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
