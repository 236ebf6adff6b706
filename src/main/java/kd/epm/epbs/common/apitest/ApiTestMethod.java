/*
 * Runtime marker for methods that ApiInfoUtils lists under their class; canTest, true by default,
 * is copied to MethodVO.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口测试：业务类中列入接口测试台的方法；canTest 为 false 时只展示不执行
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiTestMethod {

    String description();

    boolean canTest() default true;
}
