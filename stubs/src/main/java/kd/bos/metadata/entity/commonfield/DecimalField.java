// Stand-in for the Kingdee Cosmic platform: a decimal field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
}
