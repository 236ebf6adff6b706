/*
 * Plain holder for the business operation behind a trace record: user name, operation type, target
 * and target number, all strings that stay null until set.
 */
package kd.epm.epbs.business.log.trace;

/**
 * 写入多维库的业务操作：用户、操作类型、操作对象及其编码
 */
public class TraceOpLog {

    private String username;
    private String optype;
    private String optarget;
    private String optargetnum;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOptype() {
        return optype;
    }

    public void setOptype(String optype) {
        this.optype = optype;
    }

    public String getOptarget() {
        return optarget;
    }

    public void setOptarget(String optarget) {
        this.optarget = optarget;
    }

    public String getOptargetnum() {
        return optargetnum;
    }

    public void setOptargetnum(String optargetnum) {
        this.optargetnum = optargetnum;
    }
}
