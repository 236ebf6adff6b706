/*
 * Save operation that, before the transaction, replaces a data source's username and password with
 * their AES-encrypted form.
 */
package kd.epm.epbs.opplugin.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.EncryptUtils;

/**
 * 数据源保存：用户名与密码加密保存（编辑界面加载时由 DataSourceEditPlugin 解密）
 */
public class DataSourceSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject datasource : e.getDataEntities()) {
            for (String field : new String[]{"username", "password"}) {
                String value = datasource.getString(field);
                // Null or empty values are left as they are.
                if (StringUtils.isNotEmpty(value)) {
                    datasource.set(field, EncryptUtils.aesEncrypt(value));
                }
            }
        }
    }
}
