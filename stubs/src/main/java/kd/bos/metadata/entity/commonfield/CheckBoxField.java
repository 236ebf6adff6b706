// Stand-in for the Kingdee Cosmic platform: a check-box field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
