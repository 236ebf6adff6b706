// Stand-in for the Kingdee Cosmic platform: a multi-select drop-down field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
