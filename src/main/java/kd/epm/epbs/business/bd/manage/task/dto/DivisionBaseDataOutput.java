/*
 * Carries the download URL produced by the export.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * 后台任务的产出：导出文件的下载地址
 */
public class DivisionBaseDataOutput {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
