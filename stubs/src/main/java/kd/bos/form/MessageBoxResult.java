// Stand-in for the Kingdee Cosmic platform: the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No
}
