/*
 * Covers the ETL task forms: the cron editor, a data view read through a database link, and
 * value-conversion rules. It also covers the task list's deploy, start, create and export actions,
 * the status rules for deploy and start, and export and re-import of tasks. Each test seeds rows
 * through host data commands or direct SQL and drives the form with text commands. It then checks
 * the returned messages and the rows left in the database.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;
import kd.epm.epbs.formplugin.HostTestSupport;

class EtlJobsTest extends HostTestSupport {

    @Test
    void cronEditorSplitsTheExpressionShowsTheNextRunsAndRefusesABadOne() {
        // The cron expression is split into editable fields, so hour reads "2" from "0 30 2 * *
        // ?".
        host.run("open epdm_etl_cron cron_expr=\"0 30 2 * * ?\" start_time=\"2030-01-01 00:00:00\" end_time=\"2030-01-03 12:00:00\"");
        assertEquals("2", host.current().getModel().getValue("hour"));
        host.run("set hour 3");
        List<String> shown = host.run("show");
        assertSaw(shown, "第1次：2030-01-01 03:30:00");
        // With hour 3 the runs fall daily at 03:30 from 2030-01-01. The fourth, 2030-01-04 03:30,
        // is past the end time 2030-01-03 12:00, so the task is reported to stop after 3 runs.
        assertSaw(shown, "第4次执行时间是2030-01-04 03:30:00,大于结束时间2030-01-03 12:00:00，当前任务将在执行3次后停止。");
        host.run("op btnok");
        // OK rebuilds the expression from the fields and stores it as the cron_expr custom
        // parameter: "0 30 3 * * ?".
        assertEquals("0 30 3 * * ?", host.current().getFormShowParameter().getCustomParam("cron_expr"));
        host.run("set week X");
        // A week value of X cannot form a valid expression, so OK is refused.
        assertSaw(host.run("op btnok"), "error: 表格内填写内容解析的cron表达式非法，无法返回cron表达式。");
    }

    @Test
    void dataViewShowsTheSourceRowsThroughTheDataLink() {
        // Dropping first lets the test run again on the same in-memory database, which
        // DB_CLOSE_DELAY=-1 keeps open between connections.
        Database.execute("DROP TABLE IF EXISTS t_etl_view_src");
        Database.execute("CREATE TABLE t_etl_view_src (fid BIGINT PRIMARY KEY, fcustomer VARCHAR(50), famount DECIMAL(19,2))");
        Database.execute("INSERT INTO t_etl_view_src VALUES (1, 'ACME', 120.50), (2, 'Beta', 80), (3, 'Cobalt', 300)");
        host.run("data isc_database_link {\"id\": 41, \"number\": \"SELF\", \"url\": \"jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1\", \"username\": \"sa\", \"password\": \"\"}");
        host.run("data iscx_resource {\"id\": 42, \"number\": \"t_etl_view_src\", \"details_tag\": \"{\\\"table\\\": \\\"t_etl_view_src\\\", "
                + "\\\"fields\\\": [{\\\"field\\\": \\\"fcustomer\\\", \\\"label\\\": \\\"客户 名称\\\"}, {\\\"field\\\": \\\"famount\\\", \\\"label\\\": \\\"金额\\\"}]}\"}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epdm_etl_data_view");
        // The fields map chooses the columns, headers give their labels, where and order shape the
        // query, and dblink 41 and datamodel 42 pick the link and the resource.
        Map<String, Integer> fields = new HashMap<>();
        fields.put("fcustomer", 1);
        fields.put("famount", 1);
        parameter.setCustomParam("fields", fields);
        parameter.setCustomParam("headers", JSONArray.parseArray("[\"客户 名称\", \"金额\"]"));
        parameter.setCustomParam("where", "famount > 100");
        parameter.setCustomParam("order", "famount desc");
        parameter.setCustomParam("dblink", 41L);
        parameter.setCustomParam("datamodel", 42L);
        host.showForm(parameter, null);
        // The result is tab-separated with one line per row. The header space becomes an
        // underscore, Beta (80) is filtered out by famount > 100, and the rest is sorted
        // descending: Cobalt 300.00, then ACME 120.50.
        assertEquals("客户_名称\t金额\nCobalt\t300.00\nACME\t120.50", host.current().getModel().getValue("result"));
    }

    @Test
    void valueConversionRulesAreCheckedSavedAndReturnedToTheTask() {
        host.run("data epdm_dm {\"id\": 51, \"number\": \"SRC_T\", \"name\": \"源表\"}");
        host.run("data epdm_etl_task {\"id\": 61, \"number\": \"T1\", \"name\": \"任务一\", \"status\": \"A\", \"datamodesrc\": 51}");
        // number=T1 names the task. The rule is later saved with baseid 61, which is T1's id, and
        // with src_field fcustomer from input.
        host.run("open epdm_etl_vc_form_window number=T1 input=fcustomer output=fcust vc_number=VC_SQL");
        host.run("set number VC_SQL");
        host.run("set type SQL");
        // An SQL rule cannot be saved before a script is entered.
        assertSaw(host.run("op save"), "error: SQL配置不能为空。");
        host.run("click sql_text");
        host.run("set remark 客户编码");
        host.run("set script select code as result from t_map where src = ?");
        // The sql_text click opens isc_sql_editor, and its OK closes it; reopening shows that the
        // script was kept.
        assertSaw(host.run("click btnok"), "closed: isc_sql_editor");
        host.run("click sql_text");
        assertSaw(host.run("show"), "script = select code as result from t_map where src = ?");
        host.run("click btnok");
        assertSaw(host.run("op save"), "closed: epdm_etl_vc_form_window returned {");
        DynamicObject sql = QueryServiceHelper.queryOne("epdm_etl_vc_form", "type,script_tag,baseid,src_field", new QFilter("number", "=", "VC_SQL").toArray());
        // One string is built from type, script, baseid and source field so that a single assert
        // checks the whole saved row.
        assertEquals("SQL select code as result from t_map where src = ? 61 fcustomer",
                sql.getString("type") + " " + sql.getString("script_tag") + " " + sql.getLong("baseid") + " " + sql.getString("src_field"));

        host.run("open epdm_etl_vc_form_window number=T1 input=fa output=fb vc_number=VC_COMB");
        host.run("set number VC_COMB");
        host.run("set type comb");
        // A combination rule with no sub-rules is refused; with VC_SQL in row 0 it saves and
        // returns its number.
        assertSaw(host.run("op save"), "error: 组合规则表配置错误。");
        host.run("set sub_rules.vc_rule 0 VC_SQL");
        assertSaw(host.run("op save"), "name_number=VC_COMB}");
        host.run("open epdm_etl_vc_form_window number=T1 input=fa output=fb vc_number=VC_COMB");
        // Reopening the same rule number loads the saved sub-rule rows.
        assertSaw(host.run("show"), "sub_rules[0]: vc_rule=VC_SQL");
    }

    @Test
    void valueConversionOfAnUnknownTaskIsRefused() {
        // Opening the window for a task number that has no row is refused at once.
        assertSaw(host.run("open epdm_etl_vc_form_window number=NONE input=a output=b"), "error: 未知的基础资料信息。");
    }

    @Test
    void taskListShowsNextRunsCreatesOpensDeploysStartsAndExports() {
        host.run("data bos_formmeta {\"id\": \"fm1\", \"number\": \"epdm_collectionparam\"}");
        // T_SCHED is waiting to be deployed (B) and has a schedule. T_MAN is deployed (C), is
        // started by hand and has an enabled flow.
        host.run("data epdm_etl_task {\"id\": 71, \"number\": \"T_SCHED\", \"name\": \"定时任务\", \"status\": \"B\", \"run_type\": \"scheduled\", \"schedule\": \"0 0 2 * * ?\"}");
        host.run("data epdm_etl_task {\"id\": 72, \"number\": \"T_MAN\", \"name\": \"手工任务\", \"status\": \"C\", \"run_type\": \"manual\", "
                + "\"params\": [{\"param_number\": \"p_org\", \"param_name\": \"组织\"}]}");
        host.run("data iscx_flow {\"number\": \"T_MAN\", \"type\": \"ManualTable\", \"enable\": true}");
        listBehindLicence("epdm_etl_task");
        List<String> shown = host.run("show");
        // The list shows the next run times of the scheduled task.
        assertSaw(shown, "第1次：");
        assertSaw(shown, "第2次：");
        host.run("select billlistap 71");
        // Deploying T_SCHED moves it from B to C and writes an enabled TimerTable flow carrying
        // its schedule.
        assertSaw(host.run("item toolbarap deploy_lst"), "success: 部署任务成功。");
        DynamicObject flow = QueryServiceHelper.queryOne("iscx_flow", "type,schedule,enable", new QFilter("number", "=", "T_SCHED").toArray());
        assertEquals("TimerTable 0 0 2 * * ? true", flow.getString("type") + " " + flow.getString("schedule") + " " + flow.getBoolean("enable"));
        assertEquals("C", QueryServiceHelper.queryOne("epdm_etl_task", "status", new QFilter("id", "=", 71L).toArray()).getString("status"));

        host.run("select billlistap 72");
        assertSaw(host.run("item toolbarap startbtn"), "opened: epdm_vouchercollection");
        host.run("set p_org A01");
        assertSaw(host.run("click btnok"), "success: 任务启动成功。");
        // The parameter typed in the dialog is stored as JSON on the flow-run row.
        assertEquals("{\"p_org\":\"A01\"}", QueryServiceHelper.queryOne("iscx_flow_run", "params", new QFilter("flow", "=", "T_MAN").toArray()).getString("params"));

        assertSaw(host.run("link number 0"), "opened: epdm_etl_task");
        host.run("close");
        // a new task's base info: a taken number is refused, OK saves a draft task and the wizard opens on it
        assertSaw(host.run("item toolbarap btnadd"), "opened: epdm_etl_info");
        host.run("set number T_MAN");
        host.run("set name 新任务");
        // Create refuses a number that is already taken; with a new number OK saves a draft and
        // opens the wizard in new mode.
        assertSaw(host.run("click btnok"), "error: 编码T_MAN已存在。");
        host.run("set number T_NEW");
        assertSaw(host.run("click btnok"), "opened: epdm_etl_task {number=T_NEW, actType=new}");
        DynamicObject created = QueryServiceHelper.queryOne("epdm_etl_task", "name,status,tartype", new QFilter("number", "=", "T_NEW").toArray());
        // The new task keeps the typed name, starts as status A and gets tartype "other".
        assertEquals("新任务 A other", created.getString("name") + " " + created.getString("status") + " " + created.getString("tartype"));
        host.run("close");
        host.run("select billlistap 71");
        // Exporting the selected task replies with a file URL.
        assertSaw(host.run("item toolbarap export"), "url: file:");
    }

    @Test
    void onlyATaskToBeDeployedIsDeployedAndOnlyADeployedOneStarted() {
        // T_DRAFT (A) can be neither deployed nor started. T_NOCRON (B, scheduled) fails to deploy
        // for lack of a schedule.
        host.run("data epdm_etl_task {\"id\": 75, \"number\": \"T_DRAFT\", \"status\": \"A\", \"run_type\": \"manual\"}");
        host.run("data epdm_etl_task {\"id\": 76, \"number\": \"T_NOCRON\", \"status\": \"B\", \"run_type\": \"scheduled\"}");
        listBehindLicence("epdm_etl_task");
        host.run("select billlistap 75");
        assertSaw(host.run("item toolbarap deploy_lst"), "error: 部署任务失败,任务状态不符合要求。");
        assertSaw(host.run("item toolbarap startbtn"), "error: 当前选择的任务状态为[草稿]，不满足执行条件。");
        host.run("select billlistap 76");
        // The failed deploy leaves T_NOCRON at status B.
        assertSaw(host.run("item toolbarap deploy_lst"), "定时数据流T_NOCRON没有调度计划。");
        assertEquals("B", QueryServiceHelper.queryOne("epdm_etl_task", "status", new QFilter("id", "=", 76L).toArray()).getString("status"));
    }

    @Test
    void aStartOfAFlowNotDeployedOrNotEnabledIsRefused() {
        host.run("data bos_formmeta {\"id\": \"fm1\", \"number\": \"epdm_collectionparam\"}");
        host.run("data epdm_etl_task {\"id\": 77, \"number\": \"T_NOFLOW\", \"status\": \"C\", \"run_type\": \"manual\", "
                + "\"params\": [{\"param_number\": \"p_org\", \"param_name\": \"组织\"}]}");
        listBehindLicence("epdm_etl_task");
        host.run("select billlistap 77");
        // The parameter dialog lists each param_number with its param_name.
        assertSaw(host.run("item toolbarap startbtn"), "opened: epdm_collectionparam {p_org=组织}");
        host.run("set p_org A01");
        // With no flow row the start is refused as not deployed; once a disabled flow is seeded it
        // is refused as not enabled.
        assertSaw(host.run("click btnok"), "error: 任务启动失败：数据流T_NOFLOW未部署。");
        host.run("data iscx_flow {\"number\": \"T_NOFLOW\", \"type\": \"ManualTable\", \"enable\": false}");
        host.run("item toolbarap startbtn");
        host.run("set p_org A01");
        assertSaw(host.run("click btnok"), "error: 任务启动失败：数据流T_NOFLOW未启用。");
        // Neither refused start writes a flow-run row.
        assertFalse(QueryServiceHelper.exists("iscx_flow_run", new QFilter("flow", "=", "T_NOFLOW").toArray()));
    }

    @Test
    void exportedTasksImportBackWithTheirPresetRowsAndStatusesByTheRules() {
        host.run("data epdm_dm {\"id\": 91, \"number\": \"SRC_91\", \"name\": \"源模型\"}");
        host.run("data epdm_dm_preset {\"id\": 92, \"datamodel\": 91, \"type\": \"Title\", \"field\": \"fdim1\", \"label\": \"1\", \"content\": \"组织\"}");
        host.run("data epdm_etl_task {\"id\": 81, \"number\": \"T_DEPLOYED\", \"name\": \"已部署\", \"status\": \"C\", \"datamodesrc\": 91, "
                + "\"params\": [{\"param_number\": \"p_org\", \"param_name\": \"组织\"}]}");
        host.run("data epdm_etl_task {\"id\": 82, \"number\": \"T_DRAFT2\", \"name\": \"草稿\", \"status\": \"A\"}");
        listBehindLicence("epdm_etl_task");
        host.run("select billlistap 81 82");
        String url = host.run("item toolbarap export").stream().filter(l -> l.startsWith("url: ")).findFirst().orElseThrow().substring(5);
        // The preset row and the draft task are deleted after export, so the import has to
        // recreate both from the file.
        Database.execute("DELETE FROM t_epdm_dm_preset WHERE fid = 92");
        Database.execute("DELETE FROM t_epdm_etl_task WHERE fid = 82");

        assertSaw(host.run("item toolbarap import"), "opened: epdm_etl_task_import");
        host.run("upload attachmentpanel " + java.nio.file.Paths.get(java.net.URI.create(url)));
        host.run("item toolbarap btn_parse");
        host.run("item toolbarap btn_import");
        // The deployed task comes back as B and must be deployed again, the draft keeps A and its
        // name, and preset row 92 is restored with its content.
        assertEquals("B", QueryServiceHelper.queryOne("epdm_etl_task", "status", new QFilter("id", "=", 81L).toArray()).getString("status"));
        DynamicObject draft = QueryServiceHelper.queryOne("epdm_etl_task", "status,name", new QFilter("id", "=", 82L).toArray());
        assertEquals("A 草稿", draft.getString("status") + " " + draft.getString("name"));
        assertEquals("组织", QueryServiceHelper.queryOne("epdm_dm_preset", "content", new QFilter("id", "=", 92L).toArray()).getString("content"));
    }
}
