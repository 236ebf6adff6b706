package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

class DataModelJobsTest extends HostTestSupport {

    DataModelJobsTest() {
        host.run("data isc_res_type {\"id\": \"DataTable\", \"number\": \"DataTable\", \"name\": \"数据表\", \"group\": \"DataModel\", \"for_module\": true}");
        host.run("data iscx_catalog {\"id\": 10, \"number\": \"EPM\", \"name\": \"EPM\", \"long_number\": \"EPM\", \"type\": \"Module\"}");
        host.run("data iscx_catalog {\"id\": 11, \"number\": \"EPM_BUSINESS\", \"name\": \"EPM业务\", \"parent\": 10, \"long_number\": \"EPM.EPM_BUSINESS\", \"type\": \"Module\"}");
        host.run("data iscx_catalog {\"id\": 12, \"number\": \"SALES\", \"name\": \"销售\", \"parent\": 10, \"long_number\": \"EPM.SALES\", \"type\": \"Module\"}");
        host.run("data epdm_dm {\"id\": 1800000000000001003, \"number\": \"T_EPM_CASHFLOW\", \"name\": \"现金流\", \"type\": \"DataTable\", \"catalog\": 11}");
        host.run("data epdm_dm {\"id\": 20, \"number\": \"T_SALES\", \"name\": \"销售表\", \"type\": \"DataTable\", \"catalog\": 12, \"details_tag\": \"{\\\"fields\\\": [{\\\"field\\\": \\\"fid\\\", \\\"label\\\": \\\"主键\\\"}]}\"}");
    }

    @Test
    void dataModelListShowsPresetAndOpensEditorsDeletesAndExports() {
        host.run("data epdm_datamodel {\"id\": 1800000000000000030, \"number\": \"MM_SALES\", \"name\": \"销售主模型\", \"table\": \"T_MM_SALES\", \"catalog\": 12}");
        host.run("data epdm_dm {\"id\": 1800000000000000021, \"number\": \"T_SALES2\", \"name\": \"销售表2\", \"type\": \"DataTable\", \"catalog\": 12}");
        host.run("data epdm_dm_preset {\"datamodel\": 1800000000000000021, \"mainmodel\": 1800000000000000030}");
        host.run("data epdm_dm_preset {\"mainmodel\": 1800000000000000030, \"field\": \"fsales\", \"datatype\": \"decimal\", \"content\": \"销售额\", \"required\": true}");
        listBehindLicence("epdm_dm");
        List<String> rows = host.run("show");
        assertSaw(rows, "number=T_EPM_CASHFLOW, name=现金流, type=数据表, catalog=EPM业务, ispreset=true");
        assertSaw(rows, "number=T_SALES, name=销售表, type=数据表, catalog=销售, ispreset=false");

        assertSaw(host.run("link number 2"), "refused: epdm_dm_preset");
        host.run("close");
        assertSaw(host.run("link number 0"), "opened: iscx_res_datatable {");
        host.run("close");
        assertSaw(host.run("link number 1"), "refused: epdm_datamodel_table");
        host.run("close");

        host.run("select billlistap T_EPM_CASHFLOW T_SALES");
        assertSaw(host.run("item toolbarap tbl_del"), "tip: 预置数据模型不允许删除。");
        assertSaw(host.run("item toolbarap tbl_export"), "tip: 不允许导出预置模型。");
        host.run("select billlistap T_SALES");
        List<String> export = host.run("item toolbarap tbl_export");
        assertSaw(export, "success: 导出成功。");
        String url = export.stream().filter(l -> l.startsWith("url: ")).findFirst().orElseThrow().substring(5);
        assertTrue(url.endsWith("T_SALES.dts"));
        assertSaw(List.of(readUrl(url)), "\"number\":\"T_SALES\"");

        assertSaw(host.run("item toolbarap tbl_del"), "confirm: 删除选中的1条记录后将无法恢复");
        assertSaw(host.run("confirm yes"), "success: 删除成功。");
        assertFalse(QueryServiceHelper.exists("iscx_resource", new QFilter("id", "=", 20L).toArray()));
    }

    private static String readUrl(String url) {
        try {
            return Files.readString(Paths.get(java.net.URI.create(url)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
