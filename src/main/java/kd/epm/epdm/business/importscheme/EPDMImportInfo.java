/*
 * Holds the progress of one import run: total rows, failures, rows parsed so far, the next row to
 * import, a percentage, an error message, and the completion and exception flags. The Excel import
 * service writes resolveRow while parsing. EPDMImportLogHelper.finishLog reads total, fail,
 * errorMsg and hasException to fill the log. The class is Serializable so an instance can be
 * stored in the application cache.
 */
package kd.epm.epdm.business.importscheme;

import java.io.Serializable;

/**
 * 一次引入的进度：总行数、已解析行、正在引入的行、失败数；放在应用缓存中供引入界面读取
 */
public class EPDMImportInfo implements Serializable {

    /**
     * A fixed version id lets a cached instance deserialize as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The log derives its success count as total - fail.
     */
    private int total;
    private int fail;
    /** 已解析的数据行数 */
    private int resolveRow;
    /** 下一条要引入的数据行（1 起），已引入 importRow - 1 行 */
    private int importRow;
    /** 进度百分比，小于 0 为引入中断 */
    private int progress;
    private String errorMsg;
    private boolean importComplete;
    private boolean hasException;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getResolveRow() {
        return resolveRow;
    }

    public void setResolveRow(int resolveRow) {
        this.resolveRow = resolveRow;
    }

    public int getImportRow() {
        return importRow;
    }

    public void setImportRow(int importRow) {
        this.importRow = importRow;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isImportComplete() {
        return importComplete;
    }

    public void setImportComplete(boolean importComplete) {
        this.importComplete = importComplete;
    }

    public boolean isHasException() {
        return hasException;
    }

    public void setHasException(boolean hasException) {
        this.hasException = hasException;
    }
}
