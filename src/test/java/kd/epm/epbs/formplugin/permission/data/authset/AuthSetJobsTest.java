package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

/**
 * Authority settings (epbs_auth_set_form): a model's tabs per authority type, rows added through the F7, saved.
 */
class AuthSetJobsTest extends HostTestSupport {

    /** A far model administered by the user, its dimensions and the app's default dimension settings. */
    private void model(long model) {
        host.run("data epbs_model {\"id\": " + model + ", \"shownumber\": \"AS" + model + "\", \"name\": \"分析体系" + model + "\", \"srcappnum\": \"far\", \"appnums\": \"far\"}");
        host.run("data epbs_model_admin {\"model\": " + model + ", \"user\": 1, \"usertype\": \"bos_user\", \"type\": \"0\", \"appnums\": \",far,epbs,\"}");
        String[][] dims = {{"Entity", "组织"}, {"Account", "科目"}, {"Currency", "币种"}};
        for (String[] dim : dims) {
            host.run("data epbs_dimension {\"model\": " + model + ", \"number\": \"" + dim[0] + "\", \"name\": \"" + dim[1]
                    + "\", \"issysdimension\": true, \"entitynumber\": \"epbs_membertree\"}");
        }
        if (!QueryServiceHelper.exists("epbs_auth_bizset", new QFilter("appnum", "=", "far").toArray())) {
            host.run("data epbs_auth_bizset {\"number\": \"dim\", \"name\": \"维度\", \"appnum\": \"far\", \"biztype\": \"0\", \"type\": \",1,3,4,\", \"entitynumber\": \"epbs_dimension\"}");
            host.run("data epbs_auth_set {\"model\": 0, \"appnum\": \"far\", \"authtype\": \"1\", \"authbiz\": 1, \"enable\": \"1\", \"entryentity\": "
                    + "[{\"group\": 9001, \"entitynumber\": \"epbs_membertree\", \"dimnumber\": \"Entity\", \"seq\": 1}]}");
            host.run("data epbs_auth_set {\"model\": 0, \"appnum\": \"far\", \"authtype\": \"1\", \"authbiz\": 2, \"enable\": \"1\"}");
        }
    }

    private static List<String> rows(long model, long authbiz) {
        return QueryServiceHelper.query("epbs_auth_set", "entryentity.group g,entryentity.dimnumber d",
                        new QFilter("model", "=", model).and("authbiz", "=", authbiz).toArray(), "entryentity.seq")
                .stream().map(r -> r.getString("d")).collect(Collectors.toList());
    }

    @Test
    void dimensionSettingsGetRowsThroughTheLookupAndAreSaved() {
        model(1401);
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1401");
        assertSaw(host.run("show"), "single_dimtext=组织");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Account");
        host.run("click btnok");
        host.run("tab tabap multi_dim_tabpageap");
        host.run("item advcontoolbarap bar_addrow");
        host.run("select billlistap Entity");
        assertSaw(host.run("click btnok"), "维度组合必须多选，不可单选或不选。");
        host.run("select billlistap Entity Account");
        host.run("click btnok");
        assertSaw(host.run("click btnok"), "closed: epbs_auth_set_form");

        assertEquals(List.of("Entity", "Account"), rows(1401, 1));
        assertEquals(List.of("Entity", "Account"), rows(1401, 2));
        host.run("open epbs_auth_set_form authtype=1");
        host.run("node treeviewap 1401");
        assertSaw(host.run("show"), "single_dimtext=科目");
    }
}
