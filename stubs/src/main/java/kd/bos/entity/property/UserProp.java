// Stand-in for the Kingdee Cosmic platform: a user field (a basic-data field on bos_user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    public UserProp(String name, String fieldType, String refEntity) {
        super(name, fieldType, refEntity);
    }
}
