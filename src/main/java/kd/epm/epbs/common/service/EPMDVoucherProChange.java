/*
 * Rewrites query filters written against voucher fields into filters on voucher description
 * fields. The two are matched through the database column alias that each field maps to.
 */
package kd.epm.epbs.common.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 凭证（epdm_voucher）字段上的过滤换为凭证描述（epdm_voucherdesc）同一数据库字段上的过滤
 */
public class EPMDVoucherProChange {

    private static final String ENTRY_PREFIX = "voucherrows.";

    private final Map<String, String> voucherToAlias = MetadataUtil.getPropertyToAlias("epdm_voucher");

    private final Map<String, String> aliasToDesc = MetadataUtil.getAliasToPropertyName("epdm_voucherdesc");

    /** 换不了的过滤（凭证描述没有其字段）不再过滤 */
    public QFilter[] changeFilterByArray(QFilter[] filters) {
        List<QFilter> changed = new ArrayList<>();
        if (filters == null) {
            return new QFilter[0];
        }
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            String property = filter.getProperty();
            // A voucherrows. prefix is removed first, so entry fields are looked up by their bare
            // name.
            property = property.startsWith(ENTRY_PREFIX) ? property.substring(ENTRY_PREFIX.length()) : property;
            String alias = voucherToAlias.get(property);
            // Aliases are upper-cased before the description lookup. Example: "voucherrows.amount"
            // becomes "amount", its alias is found, and the description field with that alias gets
            // a filter with the same compare operator and value.
            String descProperty = alias == null ? null : aliasToDesc.get(alias.toUpperCase(Locale.ROOT));
            if (descProperty != null) {
                changed.add(new QFilter(descProperty, filter.getCP(), filter.getValue()));
            }
        }
        return changed.toArray(new QFilter[0]);
    }
}
