/*
 * Blocks saving parameters when the log search service is down: btnok clicks reach beforeClick,
 * which asks the ElasticSearch service singleton whether it is alive and otherwise throws a
 * business exception with a localized message.
 */
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;

public class ParamSetEPM002Plugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        boolean isEsAlive = ElasticSearchService.getInstance().checkEsAlive();
        if (!isEsAlive) {
            throw new KDBizException(ResManager.loadKDString("日志服务连接异常，参数保存失败。", "ParamSetEPM002Plugin_1", "epm-epbs-formplugin", new Object[0]));
        }
    }


}
