/*
 * Tests the voucher list, the voucher edit form, the voucher template form and the voucher search
 * form by driving them through `host` commands and checking both the printed output and the stored
 * records. Each test runs on a fresh instance, so the constructor runs first each time: it wipes
 * the vouchers and the TP-numbered templates, then loads the organisation, period, accounts,
 * currency, voucher data model and its dim1 preset. Each test then adds its own rows, usually
 * through `voucherRow`. It opens a form with `listBehindLicence`, `open` or `createView` and
 * checks the results with `assertSaw` and `QueryServiceHelper`. `removeTemplates` then deletes the
 * extra template, category, flow and preset records that some tests create.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;

class VoucherEditJobsTest extends HostTestSupport {

    /**
     * Id of the voucher data model. The presets, the export/import task and the opened import and
     * collection dialogs all refer to it, so they must agree on this value.
     */
    private static final long VOUCHER_MODEL = 1800000000000001001L;
    /**
     * Id of the ETL task used only by the export/import/collection test.
     */
    private static final long TASK = 1900000000000000910L;

    VoucherEditJobsTest() {
        // the database lives as long as the test run: each test starts without vouchers
        DeleteServiceHelper.delete("epdm_voucherdesc", new QFilter[0]);
        // Only TP-numbered templates are removed, which covers TP01, TP02 and the copy TP02_copy
        // that the template test saves.
        DeleteServiceHelper.delete("epdm_vouchertemplate", new QFilter("number", "like", "TP%").toArray());
        // The ids 1001, 2001, 3001, 3002 and 1 loaded here are the ones `newVoucher` and the
        // template test type into the base-data fields.
        host.run("data bos_org {\"id\": 1001, \"number\": \"A01\", \"name\": \"总部\"}");
        host.run("data bd_period {\"id\": 2001, \"number\": \"202401\", \"name\": \"2024年1期\"}");
        host.run("data bd_accountview {\"id\": 3001, \"number\": \"1001\", \"name\": \"库存现金\"}");
        host.run("data bd_accountview {\"id\": 3002, \"number\": \"6001\", \"name\": \"主营业务收入\"}");
        host.run("data bd_currency {\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}");
        host.run("data epdm_dm {\"id\": " + VOUCHER_MODEL + ", \"number\": \"T_EPM_VOUCHER\", \"name\": \"凭证\", \"type\": \"DataTable\"}");
        // This preset makes model field fdim1 a Line field captioned 部门. That caption is why the
        // accounting column reads "部门:D01" and the accounting dialog titles dim1 with it.
        host.run("data epdm_dm_preset {\"datamodel\": " + VOUCHER_MODEL + ", \"type\": \"Line\", \"field\": \"fdim1\", \"content\": \"部门\", \"label\": \"2\", \"ispreset\": true, \"dseq\": 1}");
    }

    /** the templates, flows and model fields these tests enter are not left to the other tests */
    @AfterEach
    void removeTemplates() {
        DeleteServiceHelper.delete("epdm_vouchertemplate", new QFilter("number", "like", "TP%").toArray());
        // Category 351 is the one the template-entry test creates, flow S_TASK comes from the
        // voucher-search test, and preset 790 comes from the list test.
        DeleteServiceHelper.delete("epdm_vouchertemptree", new QFilter("id", "=", 351L).toArray());
        DeleteServiceHelper.delete("iscx_flow", new QFilter("number", "=", "S_TASK").toArray());
        DeleteServiceHelper.delete("epdm_dm_preset", new QFilter("id", "=", 790L).toArray());
    }

    /**
     * Writes one voucher line. Lines sharing a number form one voucher, as V01 does in the list
     * test. Type is the source type (A collected, B manual in these tests) and status is the bill
     * status (A draft, B submitted, C rejected, D posted, as the tests below show). Org A01,
     * period 202401 and CNY are fixed. `debit` is inserted unquoted, so it must be numeric text.
     */
    private void voucherRow(String number, String type, String status, String account, String dim1, String debit) {
        host.run("data epdm_voucherdesc {\"numberrow\": \"" + number + "\", \"sourcesysrow\": \"EPM\", \"sourcestyperow\": \"" + type
                + "\", \"billstatusrow\": \"" + status + "\", \"orgrow\": \"A01\", \"periodrow\": \"202401\", \"account\": \"" + account
                + "\", \"dim1\": \"" + dim1 + "\", \"currencystr\": \"CNY\", \"debitlocal\": " + debit + "}");
    }

    @Test
    void voucherListShowsTheRowsPostsAndDeletesOnlyManualUnpostedVouchers() {
        // V01 is a manual submitted voucher of two lines, V02 is a collected draft and V03 is a
        // manual draft.
        voucherRow("V01", "B", "B", "1001", "D01", "100");
        voucherRow("V01", "B", "B", "6001", "", "0");
        voucherRow("V02", "A", "A", "1001", "D02", "50");
        voucherRow("V03", "B", "A", "1001", "", "20");
        // a field the user added to the voucher model is a column of the list
        host.run("data epdm_dm_preset {\"id\": 790, \"datamodel\": " + VOUCHER_MODEL + ", \"type\": \"Line\", \"field\": \"fdim2\", \"content\": \"项目\", \"label\": \"2\", \"ispreset\": false, \"dseq\": 2}");
        // V04 has no org or period, only dim2 P01. Its accounting text comes from the user-added
        // preset 790, giving "项目:P01".
        host.run("data epdm_voucherdesc {\"numberrow\": \"V04\", \"sourcesysrow\": \"EPM\", \"sourcestyperow\": \"B\", \"billstatusrow\": \"A\", \"account\": \"1001\", \"dim2\": \"P01\"}");
        listBehindLicence("epdm_voucher");
        List<String> shown = host.run("show");
        // Five rows means the list counts lines, not vouchers: two for V01, plus V02, V03 and V04.
        assertSaw(shown, "(5 rows");
        assertSaw(shown, "accounting=项目:P01, sourcesys=EPM, sourcestype=B, billstatus=A, dim2=P01}");
        // The row id joins number, source system and source type with full-width spaces.
        assertSaw(shown, "{id=V01　EPM　B, number=V01, org=A01, period=202401, account=1001, accountname=库存现金, currencystr=CNY");
        assertSaw(shown, "accounting=部门:D01, sourcesys=EPM, sourcestype=B, billstatus=B, dim2=}");

        // Selection indexes follow the list order shown, so #2 is V02. A draft cannot be posted,
        // as the message says.
        host.run("select billlistap #2");
        assertSaw(host.run("item toolbarap btn_posting"), "凭证：V02状态为暂存，只有已提交的凭证可以变为已过账。");
        host.run("select billlistap #0");
        assertSaw(host.run("item toolbarap btn_posting"), "success: 过账成功：V01　EPM。");
        // Posting V01 sets every one of its lines to D, so two lines match.
        assertEquals(2, QueryServiceHelper.query("epdm_voucherdesc", "id", new QFilter("billstatusrow", "=", "D").toArray()).size());

        // V01 posted, V02 collected: only V03 goes
        host.run("select billlistap #0 #2 #3");
        // The confirm counts the three selected rows. The delete then reports each row it refused.
        assertSaw(host.run("item toolbarap btn_delete"), "confirm: 删除选中的3条记录后将无法恢复，确定要删除该记录吗？");
        List<String> deleted = host.run("confirm yes");
        assertSaw(deleted, "删除结果：成功1条，失败2条。");
        assertSaw(deleted, "凭证：V01状态为已过账，不能删除。");
        assertSaw(deleted, "凭证：V02来源类型为凭证采集，不能删除。");
        // Five rows less V03's single line leaves four.
        assertSaw(host.run("show"), "(4 rows");
        assertEquals(0, QueryServiceHelper.query("epdm_voucherdesc", "id", new QFilter("numberrow", "=", "V03").toArray()).size());
    }

    @Test
    void voucherListOpensVouchersNewFromATemplateAndAsCopies() {
        voucherRow("V01", "B", "B", "1001", "D01", "100");
        voucherRow("V02", "A", "A", "1001", "D02", "50");
        // Template 700 carries one row: account 6001, currency CNY and dim1 D09.
        host.run("data epdm_vouchertemplate {\"id\": 700, \"number\": \"T01\", \"name\": \"收入模板\", \"org\": \"A01\", "
                + "\"voucherrows\": [{\"account\": \"6001\", \"currencystr\": \"CNY\", \"dim1\": \"D09\"}]}");
        listBehindLicence("epdm_voucher");

        // a collected voucher opens to view, a manual one unposted to edit
        assertSaw(host.run("link number 1"), "opened: epdm_voucher {sourcestyperow=A, numberrow=V02, openType=HYPER_LINK, sourcesysrow=EPM}");
        assertSaw(host.run("show"), "form: epdm_voucher [VIEW]");
        // its accounting dimensions are shown; OK returns nothing to change
        host.run("cell accounting 0");
        assertSaw(host.run("show"), "dim1 = D02");
        assertTrue(host.run("click btnok").contains("closed: epdm_accountingconfig"));
        host.run("close");

        // The copy keeps the accounting dimensions but is opened with a blank number and draft
        // status A.
        host.run("select billlistap #0");
        assertSaw(host.run("item toolbarap btn_copyvoucher"), "openType=COPY");
        List<String> copy = host.run("show");
        assertTrue(copy.contains("  number = "));
        assertSaw(copy, "billstatus = A");
        assertSaw(copy, "accounting=部门:D01");
        host.run("close");

        // The template button opens the template list. Returning template 700 fills a new voucher
        // with its org and account, and the creator is the current user.
        assertSaw(host.run("item toolbarap btn_templatevoucher"), "opened: list epdm_vouchertemplatebase");
        host.run("select billlistap 700");
        assertSaw(host.run("op returndata"), "tempId=700");
        List<String> fromTemplate = host.run("show");
        assertSaw(fromTemplate, "org = A01");
        assertSaw(fromTemplate, "accountbasedata=主营业务收入");
        assertSaw(fromTemplate, "creater = 管理员");
        host.run("close");

        // A plain new voucher opens with openType NEW and no other parameter.
        assertSaw(host.run("item toolbarap btn_new"), "opened: epdm_voucher {openType=NEW}");
    }

    @Test
    void voucherListExportsImportsAndStartsTheCollectionTask() {
        voucherRow("V01", "B", "B", "1001", "D01", "100");
        voucherRow("V02", "A", "A", "1001", "D02", "50");
        // Registers the form meta for epdm_collectionparam, the parameter page the collection
        // dialog opens.
        host.run("data bos_formmeta {\"id\": \"fm1\", \"number\": \"epdm_collectionparam\"}");
        host.run("data epdm_etl_task {\"id\": " + TASK + ", \"number\": \"V_TASK\", \"name\": \"凭证采集\", \"status\": \"C\", \"datamodetar\": " + VOUCHER_MODEL + ", "
                + "\"params\": [{\"param_number\": \"p_period\", \"param_name\": \"期间\"}]}");
        host.run("data iscx_flow {\"number\": \"V_TASK\", \"type\": \"ManualTable\", \"enable\": true}");
        listBehindLicence("epdm_voucher");

        // The confirm counts the two vouchers entered, one line each.
        assertSaw(host.run("item toolbarap btn_export"), "confirm: 将导出2条数据，是否继续？");
        assertSaw(host.run("confirm yes"), "url: file:");

        assertSaw(host.run("item toolbarap btn_import"), "opened: epdm_importstart {datamodel=" + VOUCHER_MODEL + "}");
        host.run("close");

        assertSaw(host.run("item toolbarap btn_vouchercollection"), "opened: epdm_vouchercollection {tartype=" + VOUCHER_MODEL + "}");
        // The task is chosen by number and its one parameter p_period is typed by its number. The
        // flow run then stores the parameters as JSON.
        host.run("set collectiontask V_TASK");
        host.run("set p_period 202401");
        assertSaw(host.run("click btnok"), "success: 编码V_TASK，采集任务启动成功。");
        assertEquals("{\"p_period\":\"202401\"}",
                QueryServiceHelper.queryOne("iscx_flow_run", "params", new QFilter("flow", "=", "V_TASK").toArray()).getString("params"));
    }

    /**
     * Opens a new voucher and fills org, period, and row 0's account, currency and debit of 100,
     * all with ids the constructor loaded. This gives a voucher complete enough to save or submit.
     */
    private void newVoucher() {
        host.run("open epdm_voucher openType=NEW");
        host.run("set orgbasedata 1001");
        host.run("set periodbasedata 2001");
        host.run("set voucherrows.accountbasedata 0 3001");
        host.run("set voucherrows.currency 0 1");
        host.run("set voucherrows.debitlocal 0 100");
    }

    @Test
    void newVoucherIsSavedSubmittedRejectedResubmittedAndPosted() {
        newVoucher();
        // the accounting dimensions are typed in their dialog, under the model's names, and come back into the row
        assertSaw(host.run("cell accounting 0"), "opened: epdm_accountingconfig");
        assertSaw(host.run("show"), "dim1 {caption=部门}");
        host.run("set dim1 D01");
        host.run("click btnok");
        List<String> shown = host.run("show");
        assertSaw(shown, "org = A01");
        assertSaw(shown, "dim1=D01");
        assertSaw(shown, "accounting=部门:D01");

        // Saving stores status A and the creator name. The number is read back from the form
        // because it is assigned on save.
        assertSaw(host.run("item toolbarap btn_save"), "success: 保存成功：EPM");
        String number = (String) host.current().getModel().getValue("number");
        DynamicObject saved = QueryServiceHelper.queryOne("epdm_voucherdesc", "orgrow,periodrow,account,currencystr,dim1,billstatusrow,createrstrrow",
                new QFilter("numberrow", "=", number).toArray());
        // The expected string is org number, period number, account number, currency code, dim1,
        // status and creator, joined with "/".
        assertEquals("A01/202401/1001/CNY/D01/A/管理员", String.join("/", saved.getString("orgrow"), saved.getString("periodrow"),
                saved.getString("account"), saved.getString("currencystr"), saved.getString("dim1"), saved.getString("billstatusrow"), saved.getString("createrstrrow")));

        assertSaw(host.run("item toolbarap btn_submit"), "success: 提交成功：" + number + "　EPM。");
        assertSaw(host.run("show"), "billstatuslabel {text=已提交}");
        // Reject works once on a submitted voucher. The second reject fails because the voucher is
        // no longer submitted.
        assertSaw(host.run("item toolbarap btn_reject"), "success: 驳回成功：");
        assertSaw(host.run("item toolbarap btn_reject"), "error: 驳回失败。");
        host.run("item toolbarap btn_submit");
        assertSaw(host.run("item toolbarap btn_posting"), "success: 过账成功：");
        assertEquals("D", QueryServiceHelper.queryOne("epdm_voucherdesc", "billstatusrow", new QFilter("numberrow", "=", number).toArray()).getString("billstatusrow"));
        // Once posted, the posting button is disabled.
        assertSaw(host.run("show"), "btn_posting disabled");
        // saving again keeps one voucher: its rows are replaced, not added
        assertEquals(1, QueryServiceHelper.query("epdm_voucherdesc", "id", new QFilter("numberrow", "=", number).toArray()).size());
    }

    @Test
    void submitChecksOrgPeriodAccountAndCurrencyAndPresetTextFieldsAreTypedAsText() {
        // the model keeps the period as plain text: the text field is shown, not the basic data
        host.run("data epdm_dm_preset {\"datamodel\": " + VOUCHER_MODEL + ", \"type\": \"Title\", \"field\": \"fperiod\", \"content\": \"期间\", \"label\": \"1\", \"ispreset\": true, \"dseq\": 2}");
        host.run("open epdm_voucher openType=NEW");
        List<String> shown = host.run("show");
        assertSaw(shown, "period visible");
        assertSaw(shown, "periodbasedata hidden");
        assertSaw(shown, "orgbasedata visible");
        host.run("set voucherrows.accountbasedata 0 3001");
        assertSaw(host.run("item toolbarap btn_submit"), "error: 组织不能为空");
        host.run("set orgbasedata 1001");
        host.run("set period 2024年1期");
        assertSaw(host.run("item toolbarap btn_submit"), "error: 期间不能含中文");
        host.run("set period 202401");
        assertSaw(host.run("item toolbarap btn_submit"), "error: 分录行第1行币种不能为空。");
        host.run("set voucherrows.currency 0 1");
        assertSaw(host.run("item toolbarap btn_submit"), "success: 提交成功：");
        // After submit the voucher is stored as B, with the period text typed.
        assertEquals("202401", QueryServiceHelper.queryOne("epdm_voucherdesc", "periodrow", new QFilter("billstatusrow", "=", "B").toArray()).getString("periodrow"));
    }

    @Test
    void aUserWithoutTheSavePermissionCannotSaveAndContinuousAddOpensANewVoucher() {
        newVoucher();
        // User id 2 has no save permission. The finally block clears the property so later tests
        // run as the default user again.
        System.setProperty("kd.bos.user.id", "2");
        try {
            assertSaw(host.run("item toolbarap btn_save"), "error: 无“凭证”的“保存”权限，请联系管理员。");
        } finally {
            System.clearProperty("kd.bos.user.id");
        }
        // A null filter counts every voucher, and none was saved.
        assertEquals(0, QueryServiceHelper.query("epdm_voucherdesc", "id", null).size());

        // unsaved changes keep the page open beside the new one
        assertSaw(host.run("item toolbarap btn_continuousadd"), "opened: epdm_voucher {openType=NEW}");
        host.run("close");
        // The first page is still open after closing the new one, showing the org by name.
        assertSaw(host.run("show"), "orgbasedata = 总部");
        // Once saved, continuous add opens a new voucher and also closes the current one.
        host.run("item toolbarap btn_save");
        List<String> next = host.run("item toolbarap btn_continuousadd");
        assertSaw(next, "opened: epdm_voucher {openType=NEW}");
        assertSaw(next, "closed: epdm_voucher");
    }

    @Test
    void aManualDraftOpensFromTheListToEditAndSavesUnderItsNumber() {
        // V05 is a manual voucher in status C, which the form labels as rejected.
        voucherRow("V05", "B", "C", "1001", "", "30");
        listBehindLicence("epdm_voucher");
        assertSaw(host.run("link number 0"), "numberrow=V05");
        List<String> shown = host.run("show");
        // A manual voucher that is not posted opens in ADDNEW, so it can be edited.
        assertSaw(shown, "form: epdm_voucher [ADDNEW]");
        assertSaw(shown, "billstatuslabel {text=已驳回}");
        assertSaw(shown, "accountbasedata=库存现金");
        host.run("set voucherrows.debitlocal 0 45");
        assertSaw(host.run("item toolbarap btn_save"), "success: 保存成功：V05　EPM。");
        DynamicObject saved = QueryServiceHelper.queryOne("epdm_voucherdesc", "debitlocal,billstatusrow", new QFilter("numberrow", "=", "V05").toArray());
        assertEquals(45, ((java.math.BigDecimal) saved.get("debitlocal")).intValue());
        // Saving an existing voucher keeps its number and its status C.
        assertEquals("C", saved.getString("billstatusrow"));
        // closing the voucher refreshes the list
        host.run("close");
        assertSaw(host.run("show"), "debitlocal=45");
    }

    @Test
    void templateIsEnteredSavedGivenNewBaseInfoAndCopied() {
        host.run("data epdm_vouchertemptree {\"id\": 351, \"number\": \"TT1\", \"name\": \"收入\"}");
        // The form is opened under category 351, the category the base-info dialog later shows.
        host.run("open epdm_vouchertemplate category=351L");
        host.run("set number TP01");
        host.run("set name 收入模板");
        host.run("set orgbasedata 1001");
        host.run("set voucherrows.accountbasedata 0 3002");
        host.run("cell accounting 0");
        host.run("set dim1 D01");
        host.run("click btnok");
        List<String> shown = host.run("show");
        assertSaw(shown, "category = 收入");
        assertSaw(shown, "org = A01");
        host.run("item toolbarap btn_save");
        DynamicObject saved = QueryServiceHelper.queryOne("epdm_vouchertemplate", "id,org,voucherrows.account,voucherrows.dim1", new QFilter("number", "=", "TP01").toArray());
        // Expected: org A01, the account number of 3002 (6001) and the dim1 typed in the
        // accounting dialog.
        assertEquals("A01/6001/D01", saved.getString("org") + "/" + saved.getString("voucherrows.account") + "/" + saved.getString("voucherrows.dim1"));

        // the base-info dialog shows the template's base info; OK returns it to the template
        assertSaw(host.run("item toolbarap btn_baseinfo"), "opened: epdm_vouchertemplatebase");
        assertSaw(host.run("show"), "category = 收入");
        host.run("set number TP02");
        host.run("set name 销售收入模板");
        host.run("set tmpdescription 月结");
        host.run("click btnok");
        shown = host.run("show");
        assertSaw(shown, "number = TP02");
        assertSaw(shown, "name = 销售收入模板");
        assertSaw(shown, "category = 收入");
        assertSaw(shown, "tmpdescription = 月结");

        host.run("item toolbarap btn_save");
        // Copying suffixes the number with "_copy" and the name with "_复制", and keeps the rows'
        // accounting.
        List<String> copy = host.run("item toolbarap btn_copy");
        assertSaw(copy, "iscopy=true");
        copy = host.run("show");
        assertSaw(copy, "number = TP02_copy");
        assertSaw(copy, "name = 销售收入模板_复制");
        assertSaw(copy, "accounting=部门:D01");
    }

    @Test
    void aUserWithoutTheTemplateSavePermissionSavesNoTemplate() {
        host.run("open epdm_vouchertemplate");
        host.run("set number TP09");
        // User id 2 lacks the template save permission, and the property is cleared in finally.
        System.setProperty("kd.bos.user.id", "2");
        try {
            assertSaw(host.run("item toolbarap btn_save"), "error: 无“凭证模板”的“保存”权限，请联系管理员。");
        } finally {
            System.clearProperty("kd.bos.user.id");
        }
        // mended: the permission was checked after the save had run, so the template was saved all the same
        assertEquals(0, QueryServiceHelper.query("epdm_vouchertemplate", "id", new QFilter("number", "=", "TP09").toArray()).size());
    }

    /**
     * Opens the search form with a balance row id passed as custom parameter "filter".
     */
    private void voucherSearch(long balanceId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epdm_vouchersearch");
        parameter.setCustomParam("filter", balanceId);
        host.createView(parameter, null);
    }

    @Test
    void voucherSearchShowsTheVouchersBehindABalanceRowOpensOneAndItsDataFlow() {
        // C01 is a collected line from EAS whose collection task S_TASK has a flow, id 620.
        host.run("data epdm_voucherdesc {\"numberrow\": \"C01\", \"sourcesysrow\": \"EAS\", \"sourcestyperow\": \"A\", \"billstatusrow\": \"D\", "
                + "\"orgrow\": \"A01\", \"periodrow\": \"202401\", \"account\": \"1001\", \"dim1\": \"D01\", \"currencystr\": \"CNY\", \"debitlocal\": 80, "
                + "\"collectiontaskrow\": \"S_TASK\"}");
        // Only V01 shares balance 601's org, account 1001, period, currency and dim1 D01. V02
        // differs in dim1 and V03 in account, so two rows show.
        voucherRow("V01", "B", "D", "1001", "D01", "20");
        voucherRow("V02", "B", "D", "1001", "D02", "5");
        voucherRow("V03", "B", "D", "6001", "D01", "7");
        host.run("data epdm_balance {\"id\": 601, \"entity\": \"A01\", \"account\": \"1001\", \"period\": \"202401\", \"currencystr\": \"CNY\", "
                + "\"currency\": 1, \"dim1\": \"D01\", \"bpbalance_d\": 100}");
        host.run("data iscx_flow {\"id\": 620, \"number\": \"S_TASK\", \"name\": \"凭证采集\"}");
        voucherSearch(601);
        List<String> shown = host.run("show");
        assertTrue(shown.stream().anyMatch(l -> l.contains("entryentity[0]:") && l.contains(" numberrow=C01 ")), shown::toString);
        assertTrue(shown.stream().anyMatch(l -> l.contains("entryentity[1]:") && l.contains(" numberrow=V01 ")), shown::toString);
        assertFalse(shown.stream().anyMatch(l -> l.contains("entryentity[2]")), shown::toString);
        // The balance amount 100 and the caption of the account column come from balance 601.
        assertSaw(shown, "blbpbalance_d = 100");
        assertSaw(shown, "labelap {text=共2条}");
        assertSaw(shown, "blaccount {caption=科目}");

        // The collection-task link of row 0 opens the topology view of flow 620.
        List<String> flow = host.run("link collectiontaskrow 0");
        assertSaw(flow, "opened: iscx_topology_view");
        assertSaw(flow, "id=620");
        host.run("close");
        assertSaw(host.run("link numberrow 1"), "numberrow=V01");
        assertSaw(host.run("show"), "form: epdm_voucher [VIEW]");
        // a posted voucher shown to view keeps its amounts
        assertSaw(host.run("set voucherrows.debitlocal 0 13.75"), "locked: voucherrows.debitlocal");
        host.run("item toolbarap btn_save");
        assertEquals(20, ((java.math.BigDecimal) QueryServiceHelper.queryOne("epdm_voucherdesc", "debitlocal",
                new QFilter("numberrow", "=", "V01").toArray()).get("debitlocal")).intValue());
    }

    @Test
    void voucherSearchOfABalanceRowWithoutItsKeysFindsNothingAndATaskNeverDeployedHasNoFlow() {
        // Balance 602 has an empty period, so the search finds nothing.
        host.run("data epdm_balance {\"id\": 602, \"entity\": \"A01\", \"account\": \"1001\", \"period\": \"\", \"currencystr\": \"CNY\"}");
        voucherSearch(602);
        assertSaw(host.run("show"), "labelap {text=共0条}");
        voucherRow("V01", "B", "D", "1001", "", "20");
        host.run("data epdm_voucherdesc {\"numberrow\": \"C02\", \"sourcesysrow\": \"EAS\", \"sourcestyperow\": \"A\", \"orgrow\": \"A01\", "
                + "\"periodrow\": \"202401\", \"account\": \"1001\", \"currencystr\": \"CNY\", \"collectiontaskrow\": \"NO_FLOW\"}");
        // Balance 603 has no dim1, and both V01 (blank dim1) and C02 match it, so two rows show.
        host.run("data epdm_balance {\"id\": 603, \"entity\": \"A01\", \"account\": \"1001\", \"period\": \"202401\", \"currencystr\": \"CNY\"}");
        voucherSearch(603);
        assertSaw(host.run("show"), "labelap {text=共2条}");
        // C02's task NO_FLOW has no iscx_flow record, so its link reports an error.
        assertSaw(host.run("link collectiontaskrow 0"), "error: 未找到启动方案。");
    }
}
