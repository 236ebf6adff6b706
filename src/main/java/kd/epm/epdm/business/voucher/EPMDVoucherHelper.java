package kd.epm.epdm.business.voucher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.common.constant.EPMDVoucherDescConstant.BillStatus;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 凭证的读写：凭证（epdm_voucher，表头+分录）按行存于凭证描述（epdm_voucherdesc，表 T_EPM_VOUCHER），
 * 一张凭证由 编码、来源系统、来源类型 唯一确定
 */
public class EPMDVoucherHelper {

    private static final String VOUCHER = "epdm_voucher";
    private static final String VOUCHER_DESC = "epdm_voucherdesc";
    private static final String VOUCHER_TEMPLATE = "epdm_vouchertemplate";
    private static final String ROWS = "voucherrows";
    /** 列表行 id 中三个键值的分隔符（全角空格） */
    private static final String SEPARATOR = "\u3000";

    /** 列表行的 id：编码、来源系统、来源类型 */
    public static String getId(DynamicObject voucher) {
        // The three keys must not contain the full-width space, or id2NumberSource splits them in
        // the wrong place; a null key is written as the text "null".
        return String.join(SEPARATOR, voucher.getString("number"), voucher.getString("sourcesys"), voucher.getString("sourcestype"));
    }

    public static ThreeTuple<String, String, String> id2NumberSource(String id) {
        // The limit -1 keeps trailing empty keys, so an id ending in separators still gives three
        // values; keys past the third are ignored, and missing ones become null.
        String[] keys = id.split(SEPARATOR, -1);
        return new ThreeTuple<>(keys[0], keys.length > 1 ? keys[1] : null, keys.length > 2 ? keys[2] : null);
    }

    /** 一张凭证的全部行 */
    public static QFilter uniqueFilter(ThreeTuple<String, String, String> key) {
        // All three keys must match; every row of one voucher carries the same three values, so
        // this selects all of them.
        return new QFilter("numberrow", "=", key.item1).and("sourcesysrow", "=", key.item2).and("sourcestyperow", "=", key.item3);
    }

    /**
     * 变更凭证状态：凭证都处于源状态时都变为目标状态，有一张不是便都不变。
     *
     * @param withTitle 失败信息前是否加一条汇总
     * @return 失败信息，空为成功
     */
    public static List<String> changeStatus(Collection<ThreeTuple<String, String, String>> vouchers, BillStatus sourceStatus,
            BillStatus targetStatus, boolean withTitle) {
        List<String> fails = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (ThreeTuple<String, String, String> voucher : vouchers) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(VOUCHER_DESC, "id,billstatusrow", uniqueFilter(voucher).toArray());
            if (rows.length == 0) {
                fails.add(String.format(ResManager.loadKDString("凭证：%1$s不存在。", "EPMDVoucherHelper_1", "epm-epdm-business"), voucher.item1));
                continue;
            }
            // Only the first row's status is read; the rows of one voucher stay in one status
            // because all of them are changed together below.
            BillStatus status = BillStatus.getBillStatusByCode(rows[0].getString("billstatusrow"));
            if (status != sourceStatus) {
                fails.add(String.format(ResManager.loadKDString("凭证：%1$s状态为%2$s，只有%3$s的凭证可以变为%4$s。", "EPMDVoucherHelper_2", "epm-epdm-business"),
                        voucher.item1, status == null ? "" : status.getDes(), sourceStatus.getDes(), targetStatus.getDes()));
                continue;
            }
            for (DynamicObject row : rows) {
                row.set("billstatusrow", targetStatus.getCode());
                changed.add(row);
            }
        }
        // Saves only when every voucher passed, so one failure leaves all of them unchanged in the
        // database; an empty input saves an empty array and returns an empty list.
        if (fails.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        } else if (withTitle) {
            // fails.size() is taken before the title is inserted, so it counts the failing
            // vouchers: two failures give a title saying 2 vouchers.
            fails.add(0, String.format(ResManager.loadKDString("操作失败，%1$s张凭证的状态不符，所选凭证均未变为%2$s。", "EPMDVoucherHelper_3", "epm-epdm-business"),
                    fails.size(), targetStatus.getDes()));
        }
        return fails;
    }

    /** 可删除的凭证行的 id：每张选中的凭证（列表行 id）交由 check 判断一次 */
    public static Set<Long> getDeleteAbleIds(Collection<Object> listIds, Predicate<DynamicObject> check) {
        Set<Long> ids = new HashSet<>(16);
        for (Object listId : listIds) {
            DynamicObjectCollection rows = QueryServiceHelper.query(VOUCHER_DESC, "id,numberrow,sourcestyperow,billstatusrow",
                    uniqueFilter(id2NumberSource(listId.toString())).toArray());
            // The check sees only the first row; when it passes, the ids of every row of that
            // voucher are collected, and an id with no rows is skipped.
            if (!rows.isEmpty() && check.test(rows.get(0))) {
                rows.forEach(row -> ids.add(row.getLong("id")));
            }
        }
        return ids;
    }

    /** 按模板填充凭证：模板与凭证同名的表头字段（编码除外）与分录 */
    public static void fillByTemplate(Object tempId, IDataModel model) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(tempId, VOUCHER_TEMPLATE);
        // A missing template leaves the model untouched.
        if (template == null) {
            return;
        }
        for (IDataEntityProperty property : template.getDataEntityType().getProperties()) {
            String name = property.getName();
            // id and number stay the voucher's own, the entry is copied separately below, and
            // template fields the voucher lacks are skipped.
            if (!"id".equals(name) && !"number".equals(name) && !ROWS.equals(name) && model.getDataEntityType().getProperty(name) != null) {
                model.setValue(name, template.get(name));
            }
        }
        DynamicObjectCollection templateRows = template.getDynamicObjectCollection(ROWS);
        // Existing entry rows are cleared first, so template row i lands in new row i.
        model.deleteEntryData(ROWS);
        for (int i = 0; i < templateRows.size(); i++) {
            model.createNewEntryRow(ROWS);
            DynamicObject templateRow = templateRows.get(i);
            for (IDataEntityProperty property : templateRow.getDataEntityType().getProperties()) {
                String name = property.getName();
                // id and seq are left for the new row to assign.
                if (!"id".equals(name) && !"seq".equals(name)) {
                    model.setValue(name, templateRow.get(name), i);
                }
            }
        }
    }

    /** 按唯一键读出凭证：凭证描述各行的字段按数据库字段名对应到凭证的表头与分录 */
    public static void fillByQuery(ThreeTuple<String, String, String> key, IDataModel model) {
        Map<String, String> voucherProperty = MetadataUtil.getAliasToPropertyName(VOUCHER);
        Map<String, String> descToAlias = MetadataUtil.getPropertyToAlias(VOUCHER_DESC);
        // Loaded in id order, which becomes the entry row order.
        DynamicObject[] rows = BusinessDataServiceHelper.load(VOUCHER_DESC, String.join(",", descToAlias.keySet()), uniqueFilter(key).toArray(), "id");
        // With no stored rows, the model and its entries stay as they were.
        if (rows.length == 0) {
            return;
        }
        model.deleteEntryData(ROWS);
        for (int i = 0; i < rows.length; i++) {
            model.createNewEntryRow(ROWS);
            for (Map.Entry<String, String> desc : descToAlias.entrySet()) {
                String property = voucherProperty.get(desc.getValue());
                // Description fields with no voucher counterpart, and id, are skipped.
                if (property == null || "id".equals(property)) {
                    continue;
                }
                if (model.getDataEntityType().getProperty(property) != null) {
                    // Header fields are taken from the first row only; saveNew writes the same
                    // header values into every row.
                    if (i == 0) {
                        model.setValue(property, rows[i].get(desc.getKey()));
                    }
                } else {
                    // Fields that are not header fields go into entry row i.
                    model.setValue(property, rows[i].get(desc.getKey()), i);
                }
            }
        }
    }

    /**
     * 保存凭证：无编码的取新编码，凭证原有的行换为凭证的现有分录（无分录时存一行表头）
     *
     * @return 保存后的凭证
     */
    public static DynamicObject[] saveNew(DynamicObject voucher) {
        String number = voucher.getString("number");
        // The number is settled before the key is built, so a voucher saved without one gets a new
        // key and deletes nothing.
        if (number == null || number.isEmpty()) {
            number = newNumber();
            voucher.set("number", number);
        }
        QFilter unique = uniqueFilter(new ThreeTuple<>(number, voucher.getString("sourcesys"), voucher.getString("sourcestype")));
        // Deleting the stored rows first makes a repeated save replace the voucher instead of
        // adding rows, and entries removed from the voucher leave storage too.
        DeleteServiceHelper.delete(VOUCHER_DESC, unique.toArray());
        Map<String, String> voucherToAlias = MetadataUtil.getPropertyToAlias(VOUCHER);
        Map<String, String> descProperty = MetadataUtil.getAliasToPropertyName(VOUCHER_DESC);
        List<DynamicObject> descRows = new ArrayList<>();
        DynamicObjectCollection rows = voucher.getDynamicObjectCollection(ROWS);
        // At least one row is written, so a voucher without entries still keeps its header.
        int count = Math.max(rows.size(), 1);
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.isEmpty() ? null : rows.get(i);
            DynamicObject desc = BusinessDataServiceHelper.newDynamicObject(VOUCHER_DESC);
            voucherToAlias.forEach((property, alias) -> {
                String target = descProperty.get(alias);
                // id and seq are skipped so the new rows get their own.
                if (target == null || "id".equals(property) || "seq".equals(property)) {
                    return;
                }
                // A header property wins over an entry property of the same name, and header
                // values are copied into every row.
                if (voucher.getDataEntityType().getProperty(property) != null) {
                    desc.set(target, voucher.get(property));
                } else if (row != null) {
                    desc.set(target, row.get(property));
                }
            });
            descRows.add(desc);
        }
        SaveServiceHelper.save(descRows.toArray(new DynamicObject[0]));
        return new DynamicObject[]{voucher};
    }

    /** 新凭证编码：EPM + 日期 + 当日序号 */
    private static String newNumber() {
        // The prefix is EPM followed by the current date as yyyyMMdd.
        String prefix = "EPM" + new SimpleDateFormat("yyyyMMdd").format(TimeServiceHelper.now());
        // Counts distinct numbers, so the several rows of one voucher count once: three vouchers
        // under the prefix start the search at 0004.
        int seq = QueryServiceHelper.query(VOUCHER_DESC, "numberrow", new QFilter("numberrow", "like", prefix + "%").toArray())
                .stream().map(r -> r.getString("numberrow")).collect(Collectors.toSet()).size();
        String number;
        // Steps past numbers already taken, which happens when the count is below the highest
        // suffix; past 9999 the suffix grows to five digits.
        do {
            number = prefix + String.format("%04d", ++seq);
        } while (QueryServiceHelper.exists(VOUCHER_DESC, new QFilter("numberrow", "=", number).toArray()));
        return number;
    }
}
