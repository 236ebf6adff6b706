// Stand-in for the Kingdee Cosmic platform: a user field (a basic-data field on bos_user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    /** the creator or modifier field: a new record holds the current user */
    private boolean currentUser;

    public UserProp(String name, String fieldType, String refEntity) {
        super(name, fieldType, refEntity);
    }

    public boolean isCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(boolean currentUser) {
        this.currentUser = currentUser;
    }
}
