/*
 * Finds the local record that an imported record corresponds to, first by code and then by primary
 * key.
 */
package kd.epm.epbs.business.dataimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资源导入：导入的资源在本地对应的记录
 */
public class FileResourceImportHelper {

    /**
     * 本地记录：编码相同的记录；没有时为与导入资源主键相同的记录（编码已改的同一资源）；都没有时为 null
     */
    public static DynamicObject getLocalDynamicObject(String entityName, String numberProperty, Object number, DynamicObject importObj) {
        // Only numberProperty is loaded, so the returned object carries just that field plus its
        // key.
        DynamicObject local = BusinessDataServiceHelper.loadSingle(entityName, numberProperty, new QFilter[]{new QFilter(numberProperty, "=", number)});
        // Falls back to the primary key only when no code matches and the imported object has a
        // key. This catches the same record after its code was changed.
        if (local == null && importObj.getPkValue() != null) {
            local = BusinessDataServiceHelper.loadSingle(entityName, numberProperty, new QFilter[]{new QFilter("id", "=", importObj.getPkValue())});
        }
        return local;
    }
}
