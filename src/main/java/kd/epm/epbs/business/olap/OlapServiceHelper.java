/*
 * Answers existence and data questions about OLAP cubes on the data source of a model. Each public
 * check asks execute to run a named command with the cube number and its extra arguments. The
 * dimension and data checks first confirm the cube exists, so a missing cube gives false without
 * further commands, and any result other than Boolean.TRUE counts as false.
 */
package kd.epm.epbs.business.olap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.util.OlapManagerHelper;

/**
 * OLAP 服务：体系所用数据源上的立方体、维度与数据
 */
public class OlapServiceHelper {

    /** 立方体是否已建立 */
    public static boolean isExistCube(String cubeNumber, long modelId) {
        if (StringUtils.isEmpty(cubeNumber)) {
            return false;
        }
        return Boolean.TRUE.equals(execute(modelId, "existsCube", cubeNumber, null));
    }

    /** 立方体是否已含该维度 */
    public static boolean isExistDimension(String cubeNumber, long modelId, String dimensionNumber) {
        if (!isExistCube(cubeNumber, modelId)) {
            return false;
        }
        Map<String, Object> args = new HashMap<>(2);
        args.put("dimension", dimensionNumber);
        return Boolean.TRUE.equals(execute(modelId, "existsDimension", cubeNumber, args));
    }

    /** 立方体中该维度成员是否已有数据 */
    public static boolean hasOlapData(String cubeNumber, String memberNumber, String dimensionNumber, long modelId) {
        if (!isExistCube(cubeNumber, modelId)) {
            return false;
        }
        Map<String, Object> args = new HashMap<>(4);
        args.put("dimension", dimensionNumber);
        args.put("member", memberNumber);
        return Boolean.TRUE.equals(execute(modelId, "hasData", cubeNumber, args));
    }

    /** 立方体中该维度的这些成员是否已有数据 */
    public static boolean hasOlapData(String cubeNumber, List<String> memberNumbers, String dimensionNumber, long modelId) {
        // Stops at the first member with data, and an empty list gives false; each member repeats
        // the cube-existence command.
        return memberNumbers.stream().anyMatch(member -> hasOlapData(cubeNumber, member, dimensionNumber, modelId));
    }

    /**
     * Resolves the model's data source on each call and adds the cube number to the argument map,
     * which for the dimension and data checks is the map they built.
     */
    private static Object execute(long modelId, String command, String cubeNumber, Map<String, Object> args) {
        DatasourceModel datasource = DataConnectCacheUtil.getDataSourceByModel(modelId);
        Map<String, Object> request = args == null ? new HashMap<>(2) : args;
        request.put("cube", cubeNumber);
        return OlapManagerHelper.execute(datasource, command, request);
    }
}
