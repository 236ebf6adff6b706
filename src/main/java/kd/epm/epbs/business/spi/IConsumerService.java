/*
 * Callback that a form plugin implements to handle messages sent through
 * IPluginProviderService.sendMessage.
 */
package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 消费服务：实现它的插件接收其他页面（IPluginProviderService.sendMessage）发来的消息（参数 P，结果 R）
 */
public interface IConsumerService<P, R> {

    EpbsOperationResult<R> receiveMessage(IContext<P> context);
}
