/*
 * Tests the preset field editor for the preset balance model. The constructor deletes any preset
 * rows of the balance and voucher models and reseeds them, so every test starts from three balance
 * rows and two voucher rows. The seeded rows show the mapping from label codes to field prefixes:
 * "1" gives fattribute, "2" gives fdim and "3" gives fcount. New rows get the next free number of
 * their prefix. Tests cover that column allocation, copying voucher dimensions, save order, the
 * modify permission and the reference picker.
 */
package kd.epm.epdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.HostTestSupport;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

class PresetFieldJobsTest extends HostTestSupport {

    private static final long BALANCE = DataModelPresetEnum.T_EPM_BALANCE.getId();
    private static final long VOUCHER = DataModelPresetEnum.T_EPM_VOUCHER.getId();

    PresetFieldJobsTest() {
        host.run("data isc_res_type {\"id\": \"DataTable\", \"number\": \"DataTable\", \"name\": \"数据表\"}");
        host.run("data epdm_dm {\"id\": " + BALANCE + ", \"number\": \"T_EPM_BALANCE\", \"name\": \"余额表\", \"type\": \"DataTable\", "
                + "\"details_tag\": \"{}\"}");
        host.run("data epdm_dm {\"id\": " + VOUCHER + ", \"number\": \"T_EPM_VOUCHER\", \"name\": \"凭证\", \"type\": \"DataTable\", "
                + "\"details_tag\": \"{\\\"fields\\\": [{\\\"field\\\": \\\"fdim1\\\", \\\"label\\\": \\\"科目\\\"}]}\"}");
        host.run("data bos_entityobject {\"id\": \"bd_accountview\", \"number\": \"bd_accountview\", \"name\": \"科目\"}");
        // Deleting by query before seeding keeps rows from an earlier test, such as those saved by
        // bar_save, out of the next one.
        QueryServiceHelper.query("epdm_dm_preset", "id", new QFilter("datamodel", "in", List.of(BALANCE, VOUCHER)).toArray())
                .forEach(r -> kd.bos.servicehelper.operation.DeleteServiceHelper.delete("epdm_dm_preset", new QFilter("id", "=", r.get("id")).toArray()));
        preset(BALANCE, "Title", "fattribute1", "1", "期间", true, 0, "");
        preset(BALANCE, "Title", "fdim1", "2", "科目", true, 1, ", \"reftype\": \"Entityobject\", \"ref\": \"bd_accountview\"");
        preset(BALANCE, "Line", "fcount1", "3", "期末余额", true, 2, "");
        preset(VOUCHER, "Line", "fdim1", "2", "科目", true, 0, ", \"reftype\": \"Entityobject\", \"ref\": \"bd_accountview\"");
        preset(VOUCHER, "Line", "fdim2", "2", "部门", false, 1, "");
    }

    private void preset(long model, String type, String field, String label, String content, boolean preset, int seq, String more) {
        // label is the column-category code that picks the field prefix, and content is the
        // caption. more is raw JSON text appended inside the object, so it must start with a
        // comma.
        host.run("data epdm_dm_preset {\"datamodel\": " + model + ", \"type\": \"" + type + "\", \"field\": \"" + field + "\", \"label\": \"" + label
                + "\", \"content\": \"" + content + "\", \"datatype\": \"varchar\", \"ispreset\": " + preset + ", \"dseq\": " + seq + more + "}");
    }

    private static void assertRow(List<String> lines, String row, String... cells) {
        // Takes the first line whose trimmed text starts with the row prefix, or "" when none
        // does, and appends a space. Each cell must then appear followed by a space, so
        // "line_field=fcount3 " cannot match a longer field such as fcount30, and "line_field= "
        // matches an empty value.
        String line = lines.stream().filter(l -> l.trim().startsWith(row)).findFirst().orElse("") + " ";
        for (String cell : cells) {
            assertSaw(List.of(line), cell.endsWith(" ") ? cell : cell + " ");
        }
    }

    @AfterEach
    void backToAdmin() {
        // The permission test switches the current user through this property, and clearing it
        // returns later tests to the default user.
        System.clearProperty("kd.bos.user.id");
    }

    private void openEditor() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epdm_dm_preset");
        parameter.setCustomParam("datamodel", BALANCE);
        // The editor is opened directly with the balance model as a custom parameter instead of
        // through a list.
        host.createView(parameter, null);
    }

    @Test
    void presetFieldEditorAllocatesColumnsCopiesVoucherDimsAndSaves() {
        openEditor();
        List<String> shown = host.run("show");
        assertRow(shown, "title_list[1]:", "title_preset=true", "title_isnew=false", "title_field=fdim1", "title_content=科目");
        assertRow(shown, "title_list[1]:", "title_ref=科目", "title_reftype=Entityobject", "title_refid=bd_accountview");
        // The content of preset rows is locked, shown here for title row 1 (fdim1).
        assertSaw(shown, "Title_content[1] disabled");

        host.run("op newentry_line");
        assertRow(host.run("show"), "line_list[1]:", "line_isnew=true", "line_field= ", "line_datatype= ");
        // Label "3" on the new row allocates fcount2 after the preset fcount1. The next new row
        // gets fcount3 and the decimal data type.
        host.run("set line_list.line_label 1 3");
        host.run("set line_list.line_content 1 期初余额");
        host.run("op newentry_line");
        host.run("set line_list.line_label 2 3");
        assertRow(host.run("show"), "line_list[2]:", "line_field=fcount3 ", "line_datatype=decimal");
        host.run("select line_list 2");
        host.run("op deleteentry_line");
        // After row 2 is deleted, a re-added row gets fcount3 again, so freed numbers are reused.
        host.run("op newentry_line");
        host.run("set line_list.line_label 2 3");
        assertRow(host.run("show"), "line_list[2]:", "line_field=fcount3 ");
        host.run("select line_list 0");
        // Row 0 is the preset fcount1, which cannot be deleted.
        assertSaw(host.run("op deleteentry_line"), "tip: 预置字段不允许删除。");

        // Voucher dimensions not yet in the balance titles are copied. fdim1 already exists, so
        // only fdim2 (部门) is added as a new title row.
        host.run("op btn_dimcopy");
        assertRow(host.run("show"), "title_list[2]:", "title_isnew=true", "title_field=fdim2 ", "title_content=部门");

        host.run("item toolbarap bar_save");
        List<String> fields = QueryServiceHelper.query("epdm_dm_preset", "field", new QFilter("datamodel", "=", BALANCE).toArray(), "type,dseq")
                .stream().map(r -> r.getString("field")).collect(Collectors.toList());
        // Sorting by type then dseq puts the Line rows before the Title rows, because "Line" sorts
        // before "Title".
        assertEquals(List.of("fcount1", "fcount2", "fcount3", "fattribute1", "fdim1", "fdim2"), fields);
        JSONArray modelFields = DataModelServiceHelper.get().getDataModelFields(DataModelServiceHelper.get().queryDataModel(BALANCE));
        // The saved rows also rewrite the model's field list. The trailing empty label comes from
        // the last new line, whose content was never set, and index 4 (期初余额) is decimal.
        assertEquals("[期间, 科目, 部门, 期末余额, 期初余额, ]", modelFields.stream().map(f -> ((JSONObject) f).getString("label")).toList().toString());
        assertEquals("decimal", modelFields.getJSONObject(4).getString("data_type"));
    }

    @Test
    void saveNeedsThePresetModelPermission() {
        System.setProperty("kd.bos.user.id", "2");
        openEditor();
        host.run("op newentry_line");
        host.run("set line_list.line_label 1 3");
        // User "2" lacks the preset model permission, so save is refused and the three seeded
        // balance rows remain.
        assertSaw(host.run("op save"), "tip: 您没有预置模型的修改权限。");
        assertEquals(3, QueryServiceHelper.query("epdm_dm_preset", "id", new QFilter("datamodel", "=", BALANCE).toArray()).size());
    }

    @Test
    void referencesAreSetThroughTheReferencePickerAndEnumValuesSaved() {
        openEditor();
        host.run("select title_list 0");
        assertSaw(host.run("click title_ref"), "opened: epdm_dm_ref");
        host.run("set reftype Enum");
        host.run("set name 期间类型");
        host.run("op newentry_enum");
        host.run("set enumentryentity.enumnumber 0 M");
        host.run("set enumentryentity.enumname 0 月");
        host.run("op newentry_enum");
        host.run("set enumentryentity.enumnumber 1 M");
        // Duplicate enum codes are refused, and the picker closes only once the codes are
        // distinct.
        assertSaw(host.run("op ok"), "tip: 编码不能重复。");
        host.run("set enumentryentity.enumnumber 1 Q");
        host.run("set enumentryentity.enumname 1 季");
        assertSaw(host.run("op ok"), "closed: epdm_dm_ref");
        assertRow(host.run("show"), "title_list[0]:", "title_ref=期间类型", "title_reftype=Enum");
        // The title row stores the saved enum object's id as a string, which is then loaded to
        // read its codes back.
        String enumId = (String) host.current().getModel().getValue("title_refid", 0);
        assertEquals("[M, Q]", BusinessDataServiceHelper.loadSingle(Long.valueOf(enumId), "epdm_dm_ref_enum").getDynamicObjectCollection("entryentity")
                .stream().map(r -> r.getString("enumnumber")).toList().toString());

        host.run("select title_list 1");
        host.run("click title_ref");
        host.run("set reftype Datamodel");
        host.run("set datamodel " + VOUCHER);
        // For the Datamodel reference type, the field list shows the chosen model's fields as
        // field:label.
        assertSaw(host.run("show"), "field {items=[fdim1:科目]}");
    }
}
