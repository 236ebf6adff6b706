package kd.epm.epbs.business.spi;

import kd.bos.form.IFormView;

/**
 * 插件提供的服务：实现它的插件以其视图为其他表单提供服务（参数 P，结果 R）
 */
public interface IPluginProviderService<P, R> {

    IFormView getView();
}
