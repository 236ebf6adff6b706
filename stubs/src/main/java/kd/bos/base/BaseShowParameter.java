// Stand-in for the Kingdee Cosmic platform: opens a basic-data form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
