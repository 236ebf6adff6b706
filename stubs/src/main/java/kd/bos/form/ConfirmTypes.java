// Stand-in for the Kingdee Cosmic platform: the kinds of confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save, Wait
}
