// Stand-in for the Kingdee Cosmic platform: a basic-data field in the designer's metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataField> {

    public void setViewDetail(boolean viewDetail) {
    }
}
