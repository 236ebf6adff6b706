// Stand-in for the Kingdee Cosmic platform: a basic-data field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class BasedataField extends Field {
}
