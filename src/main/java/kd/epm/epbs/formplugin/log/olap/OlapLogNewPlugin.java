/*
 * A log plugin that supplies no cube. The cube number and member lookup return null, the
 * dimension, single-dimension and member collections are empty, and opening an F7 does nothing.
 */
package kd.epm.epbs.formplugin.log.olap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;

/**
 * @description: 多维日志新增插件
 */
public class OlapLogNewPlugin extends AbstractOlapLogPlugin {


    @Override
    protected String getCubeNumber() {
        return null;
    }

    @Override
    protected void openF7(String f7Key, String dimNumber) {

    }

    @Override
    protected Member getMemberByNumber(String dimNumber, String memberNumber) {
        return null;
    }

    @Override
    protected Set<String> getSingleDims() {
        return Collections.emptySet();
    }

    @Override
    protected List<Dimension> getDimensionList() {
        return Collections.emptyList();
    }

    @Override
    protected Map<String, Set<String>> getMemberMap() {
        return Collections.emptyMap();
    }
}
