/*
 * Runtime annotation on method parameters and on fields of parameter models; ApiInfoUtils copies
 * description and example into ParameterVO.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口测试：参数（或参数模型的字段）的说明、示例与日期格式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiTestParam {

    String description() default "";

    String example() default "";

    String dateTimeFormat() default "yyyy-MM-dd";
}
