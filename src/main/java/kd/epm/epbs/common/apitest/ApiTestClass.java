/*
 * Runtime marker on a business class that ApiInfoUtils scans for the API test console; feature
 * groups the class and description labels it.
 */
package kd.epm.epbs.common.apitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;

/**
 * 接口测试：可在接口测试台测试的业务类，及其所属功能
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiTestClass {

    ApiTestFeatureEnum feature();

    String description();
}
