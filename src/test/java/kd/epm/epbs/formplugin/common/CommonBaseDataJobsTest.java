/*
 * Checks the save validation of a basic-data form and the KSQL export buttons of the model list.
 * On the application-type form, save is cancelled for missing required fields, a badly formed
 * number, or a number already in use. The export buttons write a script to the temporary file
 * cache and report a download line. The helper downloaded reads that file back, so each export
 * assertion inspects the script the button just produced.
 */
package kd.epm.epbs.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

/**
 * The save check of basic-data forms and the KSQL export of lists.
 */
class CommonBaseDataJobsTest extends HostTestSupport {

    /**
     * Keeps the last "download: " line (reduce returns the later element) and drops its
     * 10-character prefix to get the cache key, then reads the file as UTF-8; orElseThrow fails
     * the test when no download was reported.
     */
    private static String downloaded(List<String> lines) throws IOException {
        String url = lines.stream().filter(l -> l.startsWith("download: ")).reduce((a, b) -> b).orElseThrow().substring(10);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void saveIsCancelledWhenRequiredEmptyNumberBadOrRepeated() {
        host.run("open epbs_apptype");
        // On an empty form, both required fields are reported in one tip and nothing is saved.
        assertSaw(host.run("item toolbarap barsave"), "tip: 请填写必录项：number、name。");
        host.run("set name 校验应用");
        // V-1 contains a hyphen, so the number-format rule rejects it while the required fields
        // are now filled.
        host.run("set number V-1");
        assertSaw(host.run("item toolbarap barsave"), "tip: 编码只能由英文字母、数字和下划线组成");
        host.run("set number VALID1");
        assertSaw(host.run("item toolbarap barsave"), "success: 保存成功。");
        // op new starts a fresh record on the same form, so saving VALID1 again hits the
        // duplicate-number check.
        host.run("op new");
        host.run("set number VALID1");
        host.run("set name 重复应用");
        assertSaw(host.run("item toolbarap barsave"), "tip: 编码“VALID1”已存在。");
        // Exactly one stored row proves the duplicate save was cancelled rather than only warned
        // about.
        assertEquals(1, QueryServiceHelper.query("epbs_apptype", "id", new QFilter("number", "=", "VALID1").toArray()).size());
    }

    @Test
    void exportsSelectedOrAllRowsAsKsql() throws IOException {
        long first = newId(host.run("data epbs_model {\"shownumber\": \"KSQL_A\", \"name\": \"导出甲\", \"srcappnum\": \"epbs\"}"));
        host.run("data epbs_model {\"shownumber\": \"KSQL_B\", \"name\": \"导出乙\", \"srcappnum\": \"epbs\"}");
        listBehindLicence("epbs_model");
        host.run("select billlistap " + first);
        String selected = downloaded(host.run("item toolbarap btn_exportksql"));
        // The selected export deletes by the selected id and carries only that row's values, so
        // KSQL_B must be absent.
        assertTrue(selected.contains("DELETE FROM t_epbs_model WHERE FID IN (" + first + ");"), selected);
        assertTrue(selected.contains("'KSQL_A'") && !selected.contains("'KSQL_B'"), selected);
        // The export-all button ignores the selection and includes both models.
        String all = downloaded(host.run("item toolbarap btn_exportallksql"));
        assertTrue(all.contains("'KSQL_A'") && all.contains("'KSQL_B'"), all);
    }

    @Test
    void exportsAWholeModelWithItsDimensionsAndMembers() throws IOException {
        long model = newId(host.run("data epbs_model {\"shownumber\": \"KSQL_M\", \"name\": \"整体导出\", \"srcappnum\": \"epbs\"}"));
        long other = newId(host.run("data epbs_model {\"shownumber\": \"KSQL_N\", \"name\": \"其他体系\", \"srcappnum\": \"epbs\"}"));
        host.run("data epbs_dimtype {\"number\": \"KT1\", \"name\": \"科目\", \"appnumber\": \"epbs\", \"status\": \"1\", \"membertreemodel\": \"epbs_membertree\", \"basemembermodel\": \"epbs_member\"}");
        long dim = newId(host.run("data epbs_dimension {\"number\": \"KDIM\", \"name\": \"导出维\", \"model\": " + model + "}"));
        host.run("data epbs_dimension {\"number\": \"ODIM\", \"name\": \"他维\", \"model\": " + other + "}");
        host.run("data epbs_membertree {\"number\": \"KMEM1\", \"name\": \"成员一\", \"model\": " + model + ", \"dimension\": " + dim + "}");
        // The list is opened with the model id as a custom parameter, and the whole-model export
        // must include that model's dimension and member rows.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("epbs_model");
        parameter.setCustomParam("model", String.valueOf(model));
        host.createView(parameter, null);
        host.run("select billlistap " + model);
        String ksql = downloaded(host.run("item toolbarap btn_exportmodelksql"));
        assertTrue(ksql.contains("'KSQL_M'") && ksql.contains("'KDIM'") && ksql.contains("'KMEM1'"), ksql);
        // The second model and its dimension must be missing, which shows the export is limited to
        // the selected model.
        assertFalse(ksql.contains("'KSQL_N'") || ksql.contains("'ODIM'"), ksql);
    }
}
