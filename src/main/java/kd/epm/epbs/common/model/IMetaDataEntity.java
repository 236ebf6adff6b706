/*
 * Resolves which entity to use for a form. When the form's app configuration maps "entity.<name>"
 * to another entity, that mapping is used; otherwise the given name is returned unchanged.
 */
package kd.epm.epbs.common.model;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;

/**
 * 业务实体：应用可在配置中以 entity.&lt;实体&gt; 指定自己的实体，未指定时用EPBS的实体
 */
public interface IMetaDataEntity {

    default String getMetaDataEntity(IFormView view, String entity) {
        String appId = view.getFormShowParameter().getAppId();
        // With no app id there is no configuration to look up, so the default entity is used.
        if (StringUtils.isEmpty(appId)) {
            return entity;
        }
        return ConfigurationContext.INSTANCE.loadByAppNum(appId).getOrDefault("entity." + entity, entity);
    }
}
