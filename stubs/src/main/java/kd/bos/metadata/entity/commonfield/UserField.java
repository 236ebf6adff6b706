// Stand-in for the Kingdee Cosmic platform: a user field in the designer's metadata.
package kd.bos.metadata.entity.commonfield;

public class UserField extends BasedataField {
}
