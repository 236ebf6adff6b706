package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IConsumerService;

/**
 * 同一界面内（父页面与嵌入的子页面之间）接收消息的插件
 */
public interface InetConsumerService<P, R> extends IConsumerService<P, R> {
}
