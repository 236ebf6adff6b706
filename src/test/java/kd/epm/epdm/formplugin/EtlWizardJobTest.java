/*
 * Drives the ETL task wizard end to end through scripted host commands and checks what each action
 * leaves behind. models() turns two tables into data models by reverse engineering, and openTask()
 * seeds a task row and opens it from the list. The wizard pages are source, target, mapping and
 * run plan, and each test fills them in that order. Assertions then read the saved epdm_etl_task
 * row and, after a deploy, the iscx_flow row that carries the task's number. Status "A" is the
 * draft that save falls back to when any step check fails, "B" follows a complete save and "C"
 * follows a deploy.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;
import kd.epm.epbs.formplugin.HostTestSupport;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

class EtlWizardJobTest extends HostTestSupport {

    /** Source and target tables of this machine become data models through reverse engineering; the task is opened from the list. */
    private void models() {
        // IF NOT EXISTS lets every test call models() again against the same in-memory database.
        // The column comments give forg and forgnumber the same label, and that label is the only
        // thing the two columns share; the first test expects auto_mapping to pair them.
        Database.execute("CREATE TABLE IF NOT EXISTS t_wz_src (fid BIGINT PRIMARY KEY, forg VARCHAR(20) NOT NULL, fperiod VARCHAR(10), famount DECIMAL(19,2))");
        Database.execute("COMMENT ON COLUMN t_wz_src.forg IS '组织'");
        Database.execute("CREATE TABLE IF NOT EXISTS t_wz_tar (fid BIGINT PRIMARY KEY, forgnumber VARCHAR(20) NOT NULL, fperiod VARCHAR(10), famount DECIMAL(19,2), fnote VARCHAR(50))");
        Database.execute("COMMENT ON COLUMN t_wz_tar.forgnumber IS '组织'");
        host.run("data isc_res_type {\"id\": \"DataTable\", \"number\": \"DataTable\", \"name\": \"数据表\"}");
        host.run("data iscx_catalog {\"id\": 510, \"number\": \"WZ\", \"name\": \"向导\", \"long_number\": \"EPM.WZ\", \"type\": \"Module\"}");
        // The link uses the same in-memory H2 URL, so the reverse engineering reads the tables
        // created above. DB_CLOSE_DELAY=-1 keeps that database alive between connections.
        host.run("data isc_database_link {\"id\": 520, \"number\": \"WZ_SELF\", \"name\": \"本系统\", \"database_type\": \"self\", "
                + "\"url\": \"jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1\", \"username\": \"sa\", \"password\": \"\", \"source_app\": \"epm\"}");
        host.run("open epdm_dm_reverse");
        host.run("set catalog 510");
        host.run("set databaselink 520");
        // Both tables are reversed in one run, after which tests select either model by its table
        // name through datamodesrc or datamodetar.
        host.run("set table t_wz_src,t_wz_tar");
        host.run("op ok");
    }

    /** The task as the basic-information form saved it, opened from the list. */
    private void openTask(long id, String number, String tartype) {
        host.run("data epdm_etl_task {\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"向导任务\", \"tartype\": \"" + tartype + "\", \"status\": \"A\"}");
        link(id);
    }

    private void link(long id) {
        // The list row is found by its position in the list's current query result, matched on
        // primary key. If the id is not in that result, indexOf gives -1 and "link number -1" is
        // sent.
        List<DynamicObject> rows = ((kd.bos.mvc.list.ListView) listBehindLicence("epdm_etl_task")).getBillList().getListModel().getQueryResult().getCollection();
        host.run("link number " + rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).indexOf(id));
    }

    private DynamicObject task(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epdm_etl_task");
    }

    @Test
    void wizardBuildsMapsSchedulesSavesToBeDeployedAndDeploys() {
        models();
        openTask(530L, "WZ_FULL", "other");
        host.run("set datamodesrc t_wz_src");
        host.run("set linksrc WZ_SELF");
        // auto_fill copies all four source columns into the result fields, which is why the
        // mapping ends up with four pairs.
        host.run("item toolbarap auto_fill");
        host.run("item toolbarap newentry_filter");
        host.run("click filter_column");
        // Entry selectors such as #1 are zero-based, so #1 here is forg (fid, forg, fperiod,
        // famount).
        host.run("select fieldentry #1");
        host.run("op btnok");
        host.run("set filters.filter_compare 0 =");
        // Marking the filter as a variable makes the save store "<%forg_eq%>" as its fixed value
        // and adds a param named forg_eq, as the assertion below shows.
        host.run("set filters.isvar 0 true");
        host.run("item toolbarap next");
        host.run("set datamodetar t_wz_tar");
        // Row #4 is fnote, the fifth and only optional extra target column. Deleting it leaves
        // four target fields, matching the four mapped pairs.
        host.run("select tar_fields #4");
        host.run("item toolbarap deleteentry_tar_col");
        // Row 1 is forgnumber. Without at least one candidate key, save reports the missing key,
        // as the draft test shows.
        host.run("set tar_fields.is_candidate_key 1 true");
        host.run("item toolbarap next");
        host.run("item toolbarap auto_mapping");
        assertSaw(host.run("show"), "tar_column=forgnumber src_column=forg");
        host.run("step wizardap 4");
        // The six schedule fields are set in order (second, minute, hour, day, month, week) and
        // become the cron text "0 0 3 * * ?". That same text is saved on the task and copied to
        // the flow.
        host.run("set run_type scheduled");
        host.run("click schedule");
        host.run("set second 0");
        host.run("set minute 0");
        host.run("set hour 3");
        host.run("set day *");
        host.run("set month *");
        host.run("set week ?");
        host.run("op btnok");
        host.run("close");
        // params row 0 exists only because of the variable filter above. Its value A01 later
        // appears in the flow's JSON params as {"forg_eq":"A01"}.
        host.run("set params.param_value 0 A01");
        assertSaw(host.run("item toolbarap save"), "success: 保存成功。");
        DynamicObject saved = task(530L);
        assertEquals("B 0 0 3 * * ? forg_eq=A01 <%forg_eq%>", saved.getString("status") + " " + saved.getString("schedule") + " "
                + saved.getDynamicObjectCollection("params").get(0).getString("param_number") + "="
                + saved.getDynamicObjectCollection("params").get(0).getString("param_value") + " "
                + saved.getDynamicObjectCollection("filters").get(0).getString("filter_value_fixed"));
        assertEquals("fid=fid,forgnumber=forg,fperiod=fperiod,famount=famount", saved.getDynamicObjectCollection("mapping_entries").stream()
                .map(r -> r.getString("tar_column") + "=" + r.getString("src_column")).collect(Collectors.joining(",")));

        // Deploy moves the task to "C" and writes an iscx_flow row keyed by the task number. A
        // scheduled run type gives that flow the type TimerTable.
        assertSaw(host.run("item toolbarap deploy"), "success: 部署成功。");
        assertEquals("C", task(530L).getString("status"));
        DynamicObject flow = QueryServiceHelper.queryOne("iscx_flow", "type,schedule,params,enable", new QFilter("number", "=", "WZ_FULL").toArray());
        assertEquals("TimerTable 0 0 3 * * ? {\"forg_eq\":\"A01\"} true",
                flow.getString("type") + " " + flow.getString("schedule") + " " + flow.getString("params") + " " + flow.getBoolean("enable"));
    }

    @Test
    void stepChecksKeepRequiredTargetFieldsAndRefuseEmptyValuesSavingADraft() {
        models();
        openTask(531L, "WZ_DRAFT", "other");
        host.run("set datamodesrc t_wz_src");
        // Jumping ahead with an incomplete source page marks the source step as error in the
        // wizard's step display.
        host.run("step wizardap 2");
        assertSaw(host.run("show"), "wizardap: step 2 (process) 来源:error");
        // Save still succeeds but keeps status "A". It lists every failed check in one message,
        // and the source model chosen so far is stored anyway.
        assertSaw(host.run("item toolbarap save"), "保存成功，状态为[草稿]，原因如下：来源：连接配置不能为空。来源：取数字段不能为空。目标：模型编码不能为空。");
        assertEquals("A t_wz_src", task(531L).getString("status") + " " + task(531L).getDynamicObject("datamodesrc").getString("number"));
        host.run("set datamodetar t_wz_tar");
        // Row 1 is forgnumber, which is NOT NULL in the table and therefore required. Deleting it
        // is refused, and all five target rows stay.
        host.run("select tar_fields #1");
        assertSaw(host.run("item toolbarap deleteentry_tar_col"), "tip: 必填字段不允许删除。");
        assertEquals(5, host.current().getModel().getEntryEntity("tar_fields").size());
        // A batch size of 0, the missing candidate key and a zero retry interval on a scheduled
        // run are each reported by the same save.
        host.run("set batch_size 0");
        host.run("set run_type scheduled");
        host.run("set retry_interval 0");
        List<String> saved = host.run("item toolbarap save");
        assertSaw(saved, "保存成功，状态为[草稿]，原因如下：来源：连接配置不能为空。来源：取数字段不能为空。目标：批量大小必须大于等于1。");
        assertSaw(saved, "目标配置页面必须指定一个/多个目标字段作为候选键。");
        assertSaw(saved, "启动方案：执行计划配置错误。重试间隔(分钟)：不能为0");
        assertEquals("A", task(531L).getString("status"));
        // Deploy refuses a draft and names its first reason. No flow row is created, which the
        // null query result confirms.
        assertSaw(host.run("item toolbarap deploy"), "error: 部署失败：来源：连接配置不能为空。");
        assertEquals(null, QueryServiceHelper.queryOne("iscx_flow", "id", new QFilter("number", "=", "WZ_DRAFT").toArray()));
    }

    @Test
    void theTargetModelCanBeClearedAgain() {
        models();
        openTask(532L, "WZ_CLEAR", "other");
        host.run("set datamodetar t_wz_tar");
        // Setting datamodetar with no value clears the target. The only check is that no line of
        // the result starts with "error".
        assertFalse(host.run("set datamodetar").stream().anyMatch(l -> l.startsWith("error")));
    }

    @Test
    void presetTargetIsLockedItsFixedFieldsHiddenAndMappedOnSave() {
        // The model row is inserted under the preset voucher id, so a task with tartype "voucher"
        // resolves its target to this model.
        long voucher = DataModelPresetEnum.T_EPM_VOUCHER.getId();
        models();
        host.run("data epdm_dm {\"id\": " + voucher + ", \"number\": \"T_EPM_VOUCHER\", \"name\": \"凭证\", \"type\": \"DataTable\", \"catalog\": 510, \"details_tag\": \"{\\\"fields\\\": ["
                + "{\\\"field\\\": \\\"forg\\\", \\\"label\\\": \\\"组织\\\", \\\"data_type\\\": \\\"varchar\\\", \\\"is_required\\\": \\\"1\\\"}, "
                + "{\\\"field\\\": \\\"fcollecttask\\\", \\\"label\\\": \\\"采集任务\\\", \\\"data_type\\\": \\\"varchar\\\"}, "
                + "{\\\"field\\\": \\\"fsourcesystem\\\", \\\"label\\\": \\\"来源系统\\\", \\\"data_type\\\": \\\"varchar\\\"}]}\"}");
        openTask(532L, "WZ_VOUCHER", "voucher");
        List<String> shown = host.run("show");
        assertSaw(shown, "datamodetar = 凭证");
        assertSaw(shown, "datamodetar disabled");
        // A non-required row would print with a trailing "?". The result "forg" therefore proves
        // that only the required field is shown and that the fixed fields are hidden.
        assertEquals("forg", host.current().getModel().getEntryEntity("tar_fields").stream()
                .map(r -> r.getString("field_name_tar") + (r.getBoolean("is_required") ? "" : "?")).collect(Collectors.joining(",")));
        host.run("set linksrc WZ_SELF");
        host.run("item toolbarap save");
        // The hidden fixed fields are mapped on save to constants: fcollecttask to the task number
        // and fsourcesystem to the number of the source link.
        assertEquals("fcollecttask=WZ_VOUCHER,fsourcesystem=WZ_SELF", task(532L).getDynamicObjectCollection("mapping_entries").stream()
                .map(r -> r.getString("tar_column") + "=" + r.getString("fixed_value")).collect(Collectors.joining(",")));
        host.run("close");
        // Reopening the task from the list still shows only forg, so the fixed fields stay hidden
        // on a saved task too.
        link(532L);
        assertEquals("forg", host.current().getModel().getEntryEntity("tar_fields").stream()
                .map(r -> r.getString("field_name_tar")).collect(Collectors.joining(",")));
    }

    @Test
    void mappingSourcesComeFromTheResultFieldsAndRemappingAsksFirst() {
        models();
        openTask(533L, "WZ_MAP", "other");
        host.run("set datamodesrc t_wz_src");
        host.run("item toolbarap auto_fill");
        // Deleting row 3 (famount) leaves three result fields. The src_column picker lists the
        // result fields rather than the model columns, hence the size of 3.
        host.run("select result_fields #3");
        host.run("item toolbarap deleteentry_src");
        host.run("set datamodetar t_wz_tar");
        host.run("step wizardap 3");
        host.run("select mapping_entries #1");
        host.run("click src_column");
        assertEquals(3, host.current().getModel().getEntryEntity("fieldentry").size());
        host.run("select fieldentry #1");
        host.run("op btnok");
        host.run("click src_column");
        // Picking a second source for forgnumber, after forg was already set, triggers the
        // overwrite confirmation. Answering yes replaces forg with fperiod.
        host.run("select fieldentry #2");
        assertSaw(host.run("op btnok"), "confirm: 以下 [forgnumber] 字段重复映射，确定要覆盖吗？");
        host.run("confirm yes");
        assertSaw(host.run("show"), "tar_column=forgnumber src_column=fperiod");
    }

    @Test
    void baseInfoEditedFromTheWizardRenamesTheTaskWhoseNumberTheWizardStillSavesUnder() {
        // This test needs no models, because only the basic information is edited.
        openTask(536L, "WZ_EDIT", "other");
        assertSaw(host.run("item toolbarap base_edit_btn"), "opened: epdm_etl_info {actType=edit, id=536}");
        // The number is disabled in the info form, so only the name can change and the wizard
        // keeps saving under WZ_EDIT.
        assertSaw(host.run("show"), "number disabled");
        host.run("set name 改名任务");
        host.run("click btnok");
        assertSaw(host.run("item toolbarap save"), "保存成功");
        assertEquals("WZ_EDIT 改名任务", task(536L).getString("number") + " " + task(536L).getString("name"));
    }

    @Test
    void aCopyOpensTheSourceTasksConfigurationAndSavesItUnderTheNewNumber() {
        models();
        openTask(534L, "WZ_SRC", "other");
        host.run("set datamodesrc t_wz_src");
        host.run("item toolbarap auto_fill");
        host.run("item toolbarap save");
        host.run("close");
        // The copy is started from the list row of the saved source task, and the info form asks
        // for a new number and name.
        host.run("select billlistap 534");
        host.run("item toolbarap copy");
        host.run("set number WZ_COPY");
        host.run("set name 副本");
        assertSaw(host.run("click btnok"), "iscopy=true");
        assertSaw(host.run("show"), "number = WZ_COPY");
        host.run("item toolbarap save");
        DynamicObject copy = BusinessDataServiceHelper.loadSingle("epdm_etl_task", "id", new QFilter("number", "=", "WZ_COPY").toArray());
        // The copy carries the source model and all four result fields. The original keeps its
        // number, so the copy is a separate task row.
        assertEquals("t_wz_src 4", task(copy.getLong("id")).getDynamicObject("datamodesrc").getString("number") + " "
                + task(copy.getLong("id")).getDynamicObjectCollection("result_fields").size());
        assertEquals("WZ_SRC", task(534L).getString("number"));
    }
}
