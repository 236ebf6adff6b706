// Stand-in for the Kingdee Cosmic platform: a multi-select drop-down field; the items set on it are what the user can pick.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
