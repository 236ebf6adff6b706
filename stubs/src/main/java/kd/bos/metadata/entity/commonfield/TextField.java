// Stand-in for the Kingdee Cosmic platform: a text field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
