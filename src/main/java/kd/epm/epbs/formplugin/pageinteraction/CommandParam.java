/*
 * Message passed between cooperating pages: a sender and a receiver (both matched against form ids
 * by MainPage.disPatchMsg), an operation name and a parameter list. The isModule and reFlect flags
 * pick how the receiving plugin is invoked, and receiverList remembers which page ids have already
 * been served.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommandParam implements Serializable {

    private String operation;

    /**
     * Read positionally by MainPage: in module mode it holds the page, the control key and one
     * argument; in reflect mode it holds the full argument list.
     */
    private List<Object> param;

    private String sender;

    private String receiver;

    private boolean isModule;

    private boolean reFlect;

    private boolean asMainPage;

    /**
     * Holds page ids, not form ids. It lives as long as this message, so a message that reaches
     * the same page twice through nested dispatches is handled only once.
     */
    private Set<String> receiverList = new HashSet<>(3);

    public CommandParam(String sender, String receiver, String operation, Object... param) {
        this.operation = operation;
        // Copies the varargs into an ArrayList, because the list from Arrays.asList has a fixed
        // size and cannot be added to later.
        this.param = new ArrayList<>(Arrays.asList(param));
        this.sender = sender;
        this.receiver = receiver;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setParam(List<Object> param) {
        this.param = param;
    }

    public void setModule(boolean module) {
        isModule = module;
    }

    public boolean isModule() {
        return isModule;
    }

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    public boolean isAsMainPage() {
        return asMainPage;
    }

    public void setAsMainPage(boolean asMainPage) {
        this.asMainPage = asMainPage;
    }

    /**
     * Returns false when the page id was already recorded; disPatchMsg skips that page on false.
     */
    public boolean addCompletedReceiver(String receiver) {
        return receiverList.add(receiver);
    }
}
