package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IPluginProviderService;

/**
 * 同一界面内（父页面与嵌入的子页面之间）发送消息的插件
 */
public interface InetPluginProviderService<P, R> extends IPluginProviderService<P, R> {
}
