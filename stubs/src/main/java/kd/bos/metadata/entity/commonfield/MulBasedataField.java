// Stand-in for the Kingdee Cosmic platform: a multi-select basic-data field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class MulBasedataField extends Field {
}
