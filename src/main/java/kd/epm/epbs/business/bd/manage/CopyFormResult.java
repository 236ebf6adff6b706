/*
 * Plain holder that ManageCopyHepler.copyData fills once the copy dialog passes its checks: the
 * source entity id, the checked new number and name, and a freshly generated id, which the caller
 * later hands to actionCopy.
 */
package kd.epm.epbs.business.bd.manage;

/**
 * 复制对话框的结果：源实体、新编码、新名称与新实体 id
 */
public class CopyFormResult {

    private Long soucreId;

    private String newNumber;

    private String newName;

    private Long newId;

    public Long getSoucreId() {
        return soucreId;
    }

    public void setSoucreId(Long soucreId) {
        this.soucreId = soucreId;
    }

    public String getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(String newNumber) {
        this.newNumber = newNumber;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }
}
