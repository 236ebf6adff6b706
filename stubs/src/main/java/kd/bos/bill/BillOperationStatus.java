// Stand-in for the Kingdee Cosmic platform: a bill's status (entry-row permissions apply to audited bills).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT
}
