// Stand-in for the Kingdee Cosmic platform: a drop-down field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {
}
