package kd.epm.epbs.formplugin.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.formplugin.log.olap.AbstractOlapLogPlugin;

/**
 * The hooks an app's log page gives the base page (the suite's EB and BCM pages are outside this project):
 * cube 7501SALES with dimensions Entity and Account, members as the user picked them.
 */
public class SalesCubeLogPlugin extends AbstractOlapLogPlugin {

    /**
     * The base page reads the cube, its dimensions and the chosen members only through these
     * hooks.
     */
    @Override
    protected String getCubeNumber() {
        return "7501SALES";
    }

    @Override
    protected void openF7(String f7Key, String dimNumber) {
    }

    @Override
    protected Member getMemberByNumber(String dimNumber, String memberNumber) {
        // A null number gives a null member. Any other number gives a member with id 0 whose
        // number and name are both that number.
        return memberNumber == null ? null : new Member(0L, memberNumber, memberNumber);
    }

    @Override
    protected Set<String> getSingleDims() {
        // An empty set means no dimension is treated as single-member.
        return Collections.emptySet();
    }

    @Override
    protected List<Dimension> getDimensionList() {
        return List.of(new Dimension("Entity", "组织"), new Dimension("Account", "科目"));
    }

    @Override
    protected Map<String, Set<String>> getMemberMap() {
        Map<String, Set<String>> members = new HashMap<>();
        // A null from the cache becomes an empty set, so every mapped dimension always gets an
        // entry. Repeated numbers collapse into one.
        getDimMapping().forEach((f7Key, dim) -> members.put(dim, new HashSet<>(
                getMemberNumbersFromCache(f7Key) == null ? new ArrayList<>() : getMemberNumbersFromCache(f7Key))));
        return members;
    }
}
