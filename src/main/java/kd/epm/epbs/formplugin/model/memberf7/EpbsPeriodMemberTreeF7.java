/*
 * Tree picker for periods grouped under years. Its three search hooks pass the current view to the
 * IMemberTreeSearch methods, and getNodeId reduces a node id to its period id.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.EventObject;

import kd.bos.form.control.Search;
import kd.epm.epbs.formplugin.model.memberf7.face.IMemberTreeSearch;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;

/**
 * 年期间
 */
public class EpbsPeriodMemberTreeF7 extends EpbsMemberTreeF7 implements IMemberTreeSearch, IPeriodSelectedF7Cache {


    @Override
    protected void searchTree(Search search, String searchText) {
        searchTree(this.getView(), searchText);
    }

    @Override
    protected void click_TreeSearchUp(EventObject evt) {
        click_TreeSearchUp(this.getView());
    }

    @Override
    protected void click_TreeSearchDown(EventObject evt) {
        click_TreeSearchDown(this.getView());
    }

    /**
     * 强转本界面的nodeid，取“年id@期间id”中的期间id
     */
    @Override
    protected String getNodeId(String nodeId) {
        // "11@22" gives "22"; an id with no '@', or a trailing '@' as in "11@" (split drops
        // trailing empty parts), gives the text before the '@'; "a@b@c" gives "b".
        String[] split = nodeId.split("@");
        if (split.length > 1) {
            nodeId = split[1];
        } else {
            nodeId = split[0];
        }
        return nodeId;
    }

}
