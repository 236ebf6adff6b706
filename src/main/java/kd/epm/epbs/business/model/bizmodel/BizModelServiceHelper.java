package kd.epm.epbs.business.model.bizmodel;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * 业务模型
 */
public class BizModelServiceHelper {

    /** 业务模型可多次引用的维度类型：不因已引用而排除 */
    public static final List<String> excludeDimList = Collections.singletonList(DimTypeEnum.Custom.getValue());
}
