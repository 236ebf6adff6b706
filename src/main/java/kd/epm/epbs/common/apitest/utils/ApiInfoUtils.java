/*
 * Builds the API test catalog by reflection. scanClassNames lists class names under
 * kd/epm/epbs/business found in directories or jars on the class loader. Each class is loaded
 * without initialization, and those annotated with ApiTestClass become a ClassVO grouped by
 * feature in an EnumMap. Annotated methods become a MethodVO through toMethodVO, and each
 * parameter and return type becomes a ParameterVO tree through toParameterVO, expanding model
 * types up to MODEL_DEPTH levels. I/O or URI errors while listing resources become a
 * KDBizException; a class that fails to load is skipped.
 */
package kd.epm.epbs.common.apitest.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.apitest.ApiTestClass;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.apitest.vo.ClassVO;
import kd.epm.epbs.common.apitest.vo.MethodVO;
import kd.epm.epbs.common.apitest.vo.ParameterVO;

/**
 * 接口信息：扫描业务包（kd.epm.epbs.business）中带接口测试注解的类与方法，按功能分组
 */
public class ApiInfoUtils {

    /**
     * Slash form, used both as the getResources name and as the prefix of jar entry names.
     */
    private static final String BUSINESS_PACKAGE = "kd/epm/epbs/business";

    /** 参数模型展开的层数 */
    private static final int MODEL_DEPTH = 3;

    public static Map<ApiTestFeatureEnum, List<ClassVO>> scanBusinessPackageClassWithApiTestAnnotation() {
        Map<ApiTestFeatureEnum, List<ClassVO>> result = new EnumMap<>(ApiTestFeatureEnum.class);
        for (String className : scanClassNames()) {
            Class<?> clazz;
            try {
                // initialize=false keeps static initializers from running during the scan; classes
                // whose dependencies cannot be linked are skipped.
                clazz = Class.forName(className, false, ApiInfoUtils.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            ApiTestClass apiTestClass = clazz.getAnnotation(ApiTestClass.class);
            if (apiTestClass == null) {
                continue;
            }
            ClassVO classVO = new ClassVO();
            classVO.setName(clazz.getName());
            classVO.setDescription(apiTestClass.description());
            // getDeclaredMethods skips inherited methods; sorting by name and then parameter count
            // gives overloads a stable order.
            Stream.of(clazz.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(ApiTestMethod.class))
                    .sorted(Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount))
                    .forEach(m -> classVO.getMethods().add(toMethodVO(clazz, m)));
            // Classes arrive in name order because scanClassNames returns a TreeSet.
            result.computeIfAbsent(apiTestClass.feature(), f -> new ArrayList<>()).add(classVO);
        }
        return result;
    }

    private static MethodVO toMethodVO(Class<?> clazz, Method method) {
        ApiTestMethod apiTestMethod = method.getAnnotation(ApiTestMethod.class);
        MethodVO methodVO = new MethodVO();
        methodVO.setClassName(clazz.getName());
        methodVO.setName(method.getName());
        methodVO.setDescription(apiTestMethod.description());
        methodVO.setCanTest(apiTestMethod.canTest());
        for (Parameter parameter : method.getParameters()) {
            ApiTestParam apiTestParam = parameter.getAnnotation(ApiTestParam.class);
            // Parameter.getName returns real names only when the class was compiled with parameter
            // names kept; otherwise it gives arg0, arg1 and so on.
            methodVO.getParameterNames().add(toParameterVO(parameter.getName(), parameter.getType(), apiTestParam, MODEL_DEPTH));
        }
        // The return type is named "return" and has no annotation, so it gets no description or
        // example.
        methodVO.setReturnParameter(toParameterVO("return", method.getReturnType(), null, MODEL_DEPTH));
        return methodVO;
    }

    private static ParameterVO toParameterVO(String name, Class<?> type, ApiTestParam apiTestParam, int depth) {
        ParameterVO vo = new ParameterVO();
        vo.setName(name);
        vo.setClassName(type.getSimpleName());
        vo.setFullClassName(type.getName());
        if (apiTestParam != null) {
            vo.setDescription(apiTestParam.description());
            vo.setExample(apiTestParam.example());
        }
        // String, Long or List are not expanded because their names start with "java."; a bean
        // from another package is. void counts as primitive.
        boolean model = !type.isPrimitive() && !type.isArray() && !type.isEnum() && !type.getName().startsWith("java.");
        if (model && depth > 0) {
            vo.setModel(true);
            // Only fields declared on the type itself, not inherited ones, and static fields are
            // skipped.
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    vo.getModelFields().add(toParameterVO(field.getName(), field.getType(), field.getAnnotation(ApiTestParam.class), depth - 1));
                }
            }
        }
        return vo;
    }

    /** 业务包下所有类名（目录或 jar 中） */
    private static TreeSet<String> scanClassNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            // A package spread over several locations yields several URLs; the TreeSet merges
            // their names, dropping duplicates and sorting them.
            Enumeration<URL> urls = ApiInfoUtils.class.getClassLoader().getResources(BUSINESS_PACKAGE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(p -> p.toString().endsWith(".class")).forEach(p ->
                                names.add(toClassName(BUSINESS_PACKAGE + "/" + dir.relativize(p).toString().replace(File.separatorChar, '/'))));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    // Reads every entry of the jar and keeps only the class files under the
                    // package.
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.startsWith(BUSINESS_PACKAGE + "/") && entry.endsWith(".class")) {
                            names.add(toClassName(entry));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDBizException("扫描业务类失败：" + e.getMessage());
        }
        return names;
    }

    private static String toClassName(String path) {
        // For example, "kd/epm/epbs/business/x/Y.class" becomes "kd.epm.epbs.business.x.Y".
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
