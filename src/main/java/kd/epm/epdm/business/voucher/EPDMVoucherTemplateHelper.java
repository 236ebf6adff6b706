/*
 * Supplies the values for a copied voucher template. afterCopy reads the source's number and name,
 * then passes the caller's CopyConsumer today's date twice, the number with _copy and the name
 * with a localized suffix.
 */
package kd.epm.epdm.business.voucher;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 凭证模板
 */
public class EPDMVoucherTemplateHelper {

    /** 复制出的模板的日期、编码与名称 */
    @FunctionalInterface
    public interface CopyConsumer {
        void accept(Date bizDate, Date bookedDate, String copyNumber, String newName);
    }

    /** 复制模板：业务日期与记账日期为今天，编码为 源编码_copy，名称为 源名称_复制 */
    public static void afterCopy(MainEntityType type, Object sourcePk, CopyConsumer consumer) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourcePk, type.getName(), "number,name");
        // If the source is missing, the consumer is never called.
        if (source == null) {
            return;
        }
        Date today = TimeServiceHelper.now();
        // A source number T01 gives T01_copy; both dates are the same instant.
        consumer.accept(today, today, source.getString("number") + "_copy",
                source.getString("name") + ResManager.loadKDString("_复制", "EPDMVoucherTemplateHelper_1", "epm-epdm-business"));
    }
}
