// Stand-in for the Kingdee Cosmic platform: an integer field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends DecimalField {
}
