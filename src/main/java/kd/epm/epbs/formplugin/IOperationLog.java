/*
 * Contract for writing operation log entries for the current business entity and app. Its default
 * helpers turn record primary keys into a log description: getEntityDataNumber queries the number
 * field of a base data entity for the given ids, and getOpDescriotionByNumber joins those numbers
 * into a localized message. The plugins' four-argument writeLog passes that message to
 * OperationLogUtil.
 */
package kd.epm.epbs.formplugin;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public interface IOperationLog {

    /**
     * 业务实体编码
     * @return 业务实体编码
     */
    String getBizEntityNumber();

    /**
     * 业务APP
     * @return 业务APP
     */
    String getBizAppId();

    /**
     * 记录【实体操作】日志
     * @param opName 操作名
     * @param opDescriotion 操作描述
     */
    void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion);

    /**
     * 记录【实体操作】日志
     * @param entityNumber
     * @param opName
     * @param primaryKeyValues
     */
    void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues);

    /**
     * 记录【实体操作】日志
     * @param entityNumber
     * @param baseEntity
     * @param opName
     * @param primaryKeyValues
     */
    void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues);

    default public List<String> getEntityDataNumber(String baseEntity, Object[] primaryKeyValues) {
        if ( null != primaryKeyValues ) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntity);
            // Only base data entities have a number property; for any other entity type, or for
            // null keys, an empty list is returned.
            if ( dataEntityType instanceof BasedataEntityType ) {
                BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
                // 查询编码
                String numberProperty = basedataEntityType.getNumberProperty();
                // One query on the base entity, filtered by id in primaryKeyValues and selecting
                // only the number field. Ids with no row drop out, so the list can be shorter than
                // the key array.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                        baseEntity, numberProperty,
                        new QFilter[]{new QFilter("id", "in", primaryKeyValues)});

                List<String> numbers = dynamicObjects.stream().map(o -> o.getString(numberProperty)).collect(Collectors.toList());
                return numbers;
            }
        }

        return Collections.emptyList();
    }

    default public MultiLangEnumBridge getOpDescriotionByNumber(List<String> numbers) {
        // The numbers are joined with commas into the single %s argument, so ["A01","A02"] becomes
        // "A01,A02", and an empty list gives an empty string.
        return new MultiLangEnumBridge("\u7f16\u7801\uff1a%s", "IOperationLog_1", FormpluginConstant.SYSTEM_TYPE, new Object[]{String.join(",", numbers)});
    }

}
