/*
 * Creates a new data package for an entity number by delegating to BusinessDataServiceHelper.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据包
 */
public class DynamicObjectUtils {

    /** 实体的新数据包 */
    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
