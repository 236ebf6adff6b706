/*
 * Lets a form plugin pass a context to another open form and collect a result. sendMessage finds
 * the target view through InteractivePageUtil and calls receiveMessage on each of the target's
 * plugins that implement IConsumerService.
 */
package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 插件提供的服务：实现它的插件以其视图为其他表单提供服务（参数 P，结果 R）
 */
public interface IPluginProviderService<P, R> {

    IFormView getView();

    /**
     * 向表单 formId 的页面（父页面，或本页面打开并缓存了页面标识的子页面）发送消息，由其消费服务插件处理
     *
     * @return 消费服务的处理结果；无接收页面时为 null
     */
    @SuppressWarnings("unchecked")
    default EpbsOperationResult<R> sendMessage(String formId, IContext<P> context) {
        IFormView target = InteractivePageUtil.getView(getView(), formId);
        if (target == null) {
            return null;
        }
        FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
        EpbsOperationResult<R> result = null;
        // When several plugins consume the message, the last one's result is returned and earlier
        // ones are dropped.
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin instanceof IConsumerService) {
                result = ((IConsumerService<P, R>) plugin).receiveMessage(context);
            }
        }
        // Called after every consumer has run, and also when none did, so the result is then null.
        getView().sendFormAction(target);
        return result;
    }
}
