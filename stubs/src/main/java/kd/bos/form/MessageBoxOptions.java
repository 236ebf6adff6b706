// Stand-in for the Kingdee Cosmic platform: the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
