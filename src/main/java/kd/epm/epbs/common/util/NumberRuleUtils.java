/*
 * Static checks for number and short-code strings, plus form-bound variants that show a tip when a
 * check fails. There are two rule sets. checkNumber and checkShortNumber use a plain character
 * class and a length limit. checkNumberV2 also allows dots and hyphens in positions after the
 * first, and it rejects the reserved words. Each rule comes with a matching localized message
 * getter.
 */
package kd.epm.epbs.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 编码规则：由英文字母、数字和下划线组成，不超过50个字符；简码由英文字母和数字组成，不超过10个字符。
 * 第二版编码规则（多维库可用的编码）：半角数字、字母、下划线、小数点、横线，不以小数点、横线开头，小数点不连续
 * （复制实体生成的编码带 "_copy"），
 * 不是多维库保留字 all、other、none（不区分大小写），不超过50个字符
 */
public class NumberRuleUtils {

    private static final int MAX_LENGTH = 50;

    private static final int SHORT_MAX_LENGTH = 10;

    public static boolean checkNumber(String number) {
        // "A_1" passes, "a-b" fails on the hyphen, and a 51-character string fails on length. Null
        // and "" fail because of the null check and the + quantifier.
        return number != null && number.length() <= MAX_LENGTH && number.matches("[A-Za-z0-9_]+");
    }

    public static String getMessage() {
        return ResManager.loadKDString("编码只能由英文字母、数字和下划线组成，且不超过50个字符。", "NumberRuleUtils_1", "epm-epbs-common", new Object[0]);
    }

    public static boolean checkShortNumber(String shortNumber) {
        // Underscores are not allowed here, unlike in number codes. For example, "AB12" passes and
        // "AB_1" fails.
        return shortNumber != null && shortNumber.length() <= SHORT_MAX_LENGTH && shortNumber.matches("[A-Za-z0-9]+");
    }

    public static String getShrotNumberMessage() {
        return ResManager.loadKDString("简码只能由英文字母和数字组成，且不超过10个字符。", "NumberRuleUtils_2", "epm-epbs-common", new Object[0]);
    }

    /**
     * Compared after lowercasing, so "ALL" or "None" count as reserved.
     */
    private static final List<String> RESERVED = Arrays.asList("all", "other", "none");

    /**
     * 表单的编码字段是否符合编码规则，不符合时提示
     */
    public static boolean checkNumber(IFormView view) {
        String number = (String) view.getModel().getValue("number");
        // The value is read from the "number" field of the form model.
        if (!checkNumber(number)) {
            view.showTipNotification(getMessage());
            return false;
        }
        return true;
    }

    /**
     * 同一实体中是否已有相同编码的其他记录，有则提示
     */
    public static boolean checkIfRepeat(BaseView view) {
        // The check uses the number stored on the data entity rather than the field value that
        // checkNumber(IFormView) read.
        DynamicObject data = view.getModel().getDataEntity();
        QFilter filter = new QFilter("number", "=", data.getString("number"));
        // A saved record excludes its own id, so re-saving without a change is not a repeat. A
        // record without a primary key is compared against every record.
        if (data.getPkValue() != null) {
            filter.and(new QFilter("id", "!=", data.getPkValue()));
        }
        if (QueryServiceHelper.exists(view.getEntityId(), filter.toArray())) {
            view.showTipNotification(String.format(ResManager.loadKDString("编码“%s”已存在。", "NumberRuleUtils_3", "epm-epbs-common", new Object[0]), data.getString("number")));
            // This returns true when a repeat was found, which is the opposite sense to
            // checkNumber.
            return true;
        }
        return false;
    }

    /**
     * 编码不是多维库保留字 all、other、none（不区分大小写）
     */
    public static boolean checkKeyWords(String number) {
        // Locale.ROOT keeps lowercasing the same under every default locale. Null returns false.
        return number != null && !RESERVED.contains(number.toLowerCase(Locale.ROOT));
    }

    public static boolean checkNumberV2(String number) {
        // The first character must be a letter, digit or underscore, and later characters may also
        // be '.' or '-'. For example, "a.b-c" passes, while ".a", "-a", "a..b" and "other" fail.
        return number != null && number.length() <= MAX_LENGTH && number.matches("[A-Za-z0-9_][A-Za-z0-9_.\\-]*")
                && !number.contains("..") && !RESERVED.contains(number.toLowerCase(Locale.ROOT));
    }

    public static String getMessageV2() {
        return ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，以及多维库保留字段all、other、none（不区分大小写，最长50个字符），请修改后重试。", "NumberRuleUtils_4", "epm-epbs-common", new Object[0]);
    }
}
