/*
 * Imports member rows from a template sheet into one view. It loads the view's current members
 * keyed by code and validates each data row. Accepted rows become new or updated member objects in
 * memory, with parent, level and long number set. Each accepted member goes into the code map at
 * once, so a later row can name it as parent. Nothing is saved if any row failed, and the codes
 * saved from file rows are kept for getSaveMemberNumbers.
 */
package kd.epm.epbs.business.model.view.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.model.AggoprtEnum;

/**
 * 由导入模板的行新增（或更新）视图的成员：第4行起为数据，各列依次为编码、名称、上级编码、简称、聚合算法、说明；
 * 有一行出错时不保存，错误按行号记入校验结果
 */
public class MemberExcelImportHandler {

    /**
     * Indexes 0 to 2 are template header rows; index 3 is the fourth row.
     */
    private static final int FIRST_DATA_ROW = 3;

    private static final String SYSTEM_TYPE = "epm-epbs-business";

    private final SaveMemberContext context;

    /**
     * Filled only by execute after all rows pass, in save order and without duplicates.
     */
    private final List<String> saveMemberNumbers = new ArrayList<>();

    public MemberExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    /** 已保存的成员编码 */
    public List<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    public void execute(List<Map<Integer, String>> rows, List<ValidResult<String>> workBookValid) {
        ValidResult<String> valid = new ValidResult<>();
        // The result is registered before any check, so the caller sees row errors even when
        // execute returns without saving.
        workBookValid.add(valid);
        String entity = context.getMemberTreeModel();
        DynamicObject view = BusinessDataServiceHelper.loadSingle(context.getViewId(), context.getModelCache().getMetaDataEntity("epbs_struct_view"));
        Map<String, DynamicObject> members = new HashMap<>();
        DynamicObject root = null;
        int dseq = 0;
        // Existing members are keyed by number. dseq tracks the highest value so new members
        // continue after it, and the first member in dseq order with parent 0 becomes the root for
        // rows with no parent code.
        for (DynamicObject member : BusinessDataServiceHelper.load(entity, "id,number,shownumber,name,shortname,aggoprt,description,model,dimension,view,enable,isleaf,dseq,parent,level,longnumber,creator,createtime,modifier,modifytime", new QFilter("view", "=", context.getViewId()).toArray(), "dseq")) {
            members.put(member.getString("number"), member);
            dseq = Math.max(dseq, member.getInt("dseq"));
            if (root == null && member.getLong("parent") == 0L) {
                root = member;
            }
        }
        Object user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> saves = new ArrayList<>();
        Map<String, Integer> fileNumbers = new HashMap<>();
        // key is the zero-based row index as text; each check ends with continue, so a row records
        // at most one error.
        for (int i = FIRST_DATA_ROW; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);
            if (row == null || row.isEmpty()) {
                continue;
            }
            String key = String.valueOf(i);
            String number = text(row, 0);
            String name = text(row, 1);
            String parentNumber = text(row, 2);
            String aggoprt = aggoprt(text(row, 4));
            if (number.isEmpty() || name.isEmpty()) {
                valid.addError(key, ResManager.loadKDString("编码和名称不能为空。", "MemberExcelImportHandler_0", SYSTEM_TYPE));
                continue;
            }
            // putIfAbsent keeps the first row for each code; a later row with the same code is an
            // error even if the earlier row failed a later check.
            if (fileNumbers.putIfAbsent(number, i) != null) {
                valid.addError(key, String.format(ResManager.loadKDString("编码“%s”在文件中重复。", "MemberExcelImportHandler_1", SYSTEM_TYPE), number));
                continue;
            }
            DynamicObject member = members.get(number);
            // In ADD mode an existing code fails; in ADD_AND_UPDATE the loaded member is updated
            // in place.
            if (member != null && context.getOperationType() == MemberOperEnum.ADD) {
                valid.addError(key, String.format(ResManager.loadKDString("编码“%s”已存在。", "MemberExcelImportHandler_2", SYSTEM_TYPE), number));
                continue;
            }
            // The lookup sees members accepted from earlier rows, so a parent must appear above
            // its child in the file; an existing member naming itself as parent is rejected.
            DynamicObject parent = parentNumber.isEmpty() ? root : members.get(parentNumber);
            if (!parentNumber.isEmpty() && (parent == null || parent == member)) {
                valid.addError(key, String.format(ResManager.loadKDString("上级编码“%s”不存在。", "MemberExcelImportHandler_3", SYSTEM_TYPE), parentNumber));
                continue;
            }
            // Checks run in the order empty, file duplicate, existing, parent, aggregation, and
            // the first failure is the one reported.
            if (aggoprt == null) {
                valid.addError(key, ResManager.loadKDString("聚合算法只能是加(+)、减(-)或忽略(~)。", "MemberExcelImportHandler_4", SYSTEM_TYPE));
                continue;
            }
            if (member == null) {
                member = BusinessDataServiceHelper.newDynamicObject(entity);
                member.set("number", number);
                member.set("shownumber", number);
                member.set("model", view.get("model"));
                member.set("dimension", view.get("dimension"));
                member.set("view", view);
                member.set("enable", true);
                member.set("isleaf", true);
                // New members continue after the current maximum; e.g. existing max 5 gives 6 and
                // 7 for two new rows.
                member.set("dseq", ++dseq);
                member.set("creator", user);
                member.set("createtime", now);
            }
            member.set("name", name);
            member.set("shortname", text(row, 3));
            member.set("aggoprt", aggoprt);
            member.set("description", text(row, 5));
            member.set("parent", parent);
            // Level and long number derive from the parent; e.g. a parent at level 2 with
            // longnumber A!B makes child C level 3 with A!B!C. With no parent code and no root,
            // the member is level 1 with its own code.
            member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
            member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
            member.set("modifier", user);
            member.set("modifytime", now);
            // A leaf parent is flipped and queued once; later children see isleaf false and do not
            // queue it again.
            if (parent != null && parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                saves.add(parent);
            }
            members.put(number, member);
            saves.add(member);
        }
        // A single row error cancels the whole save.
        if (!valid.isOk()) {
            return;
        }
        // Each object is saved in its own call in queue order, so a parent flipped from leaf is
        // saved before the child that caused the flip.
        for (DynamicObject member : saves) {
            SaveServiceHelper.save(new DynamicObject[]{member});
            // Only codes from file rows are recorded, which leaves out parents saved just for the
            // isleaf change.
            if (!saveMemberNumbers.contains(member.getString("number")) && fileNumbers.containsKey(member.getString("number"))) {
                saveMemberNumbers.add(member.getString("number"));
            }
        }
    }

    private static String text(Map<Integer, String> row, int col) {
        String text = row.get(col);
        // Missing cells read as empty, and values are trimmed.
        return text == null ? "" : text.trim();
    }

    /** 模板的下拉项“加(+)”等，或符号本身；空为加 */
    private static String aggoprt(String text) {
        for (AggoprtEnum aggoprt : AggoprtEnum.values()) {
            if (text.equals(aggoprt.getValue()) || text.endsWith("(" + aggoprt.getValue() + ")")) {
                return aggoprt.getValue();
            }
        }
        return text.isEmpty() ? AggoprtEnum.ADD.getValue() : null;
    }
}
