// Stand-in for the Kingdee Cosmic platform: a radio group in the designer's metadata: one radio per item.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends ComboField {
}
