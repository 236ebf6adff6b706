/*
 * Reads application types from epbs_apptype as number/name pairs sorted by number, kept in the
 * application-wide cache. It uses them to fill list-column value maps and combo items that show a
 * name for an application number. Both fill methods keep only the requested numbers, or all types
 * when none are requested. removeCache drops the list so the next read queries again.
 */
package kd.epm.epbs.common.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 应用分类（epbs_apptype），缓存在应用级缓存中
 */
public class AppUtils {

    private static final String APP_TYPE_CACHE = "epbs_apptype";

    private static List<String[]> getAppTypes() {
        // Each cached entry is a two-element array, number first and name second; the query has no
        // filter.
        return AppCacheServiceHelper.get(APP_TYPE_CACHE, () -> QueryServiceHelper.query("epbs_apptype", "number,name", null, "number")
                .stream().map(a -> new String[]{a.getString("number"), a.getString("name")}).collect(Collectors.toList()));
    }

    /**
     * 列表列的值映射：应用编码显示为应用名称；appNums 为空时取全部应用
     */
    public static void buildValueMapItems(ListField listField, Collection<String> appNums) {
        // A null column is ignored.
        if (listField == null) {
            return;
        }
        // A null or empty appNums applies no filter; requested numbers missing from epbs_apptype
        // simply produce no item.
        listField.setValueMapItems(getAppTypes().stream()
                .filter(a -> appNums == null || appNums.isEmpty() || appNums.contains(a[0]))
                .map(a -> new ValueMapItem(a[0], new LocaleString(a[1])))
                .collect(Collectors.toList()));
    }

    /** 同上，应用以应用类型给出 */
    public static void buildValueMapItems(ListField listField, List<AppTypeEnum> appTypes) {
        // A null enum list stays null and an empty one stays empty, so both show all types.
        buildValueMapItems(listField, appTypes == null ? null : appTypes.stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList()));
    }

    /**
     * 下拉框的选项：应用编码，显示应用名称；appTypes 为空时取全部应用
     */
    public static void buildComboItems(ComboEdit comboEdit, List<AppTypeEnum> appTypes) {
        List<String> appNums = appTypes == null ? null : appTypes.stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList());
        // Same filter as the value-map version, but ComboItem takes the caption first and the
        // value second.
        comboEdit.setComboItems(getAppTypes().stream()
                .filter(a -> appNums == null || appNums.isEmpty() || appNums.contains(a[0]))
                .map(a -> new ComboItem(new LocaleString(a[1]), a[0]))
                .collect(Collectors.toList()));
    }

    /** EPM 各应用的编码 */
    public static List<String> getAppNumsCache() {
        return getAppTypes().stream().map(a -> a[0]).collect(Collectors.toList());
    }

    /** 界面所属应用的 id（应用以编码为 id） */
    public static String getAppPkId(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

    /**
     * 平台应用元数据中的全部应用编码
     */
    public static List<String> getAppNumsByMetadataCache() {
        // Reads the platform app metadata, not epbs_apptype, so the result can include apps that
        // have no EPM app type.
        return AppMetadataCache.getAllAppInfos().stream().map(AppInfo::getNumber).collect(Collectors.toList());
    }

    public static void removeCache() {
        // Until this runs, the fill methods keep using the list cached before any change to
        // epbs_apptype.
        AppCacheServiceHelper.remove(APP_TYPE_CACHE);
    }
}
