/*
 * Lists the fixed columns that every relational model table gets, each with its column code and
 * SQL type, and checks proposed field codes against those codes.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * 关系模型表的预置列：字段编码不能与之相同
 */
public enum ErTableColEnum {

    ID("fid", "BIGINT NOT NULL PRIMARY KEY"),
    MODEL("fmodelid", "BIGINT"),
    CREATOR("fcreatorid", "BIGINT"),
    CREATETIME("fcreatetime", "DATETIME"),
    MODIFIER("fmodifierid", "BIGINT"),
    MODIFYTIME("fmodifytime", "DATETIME");

    private final String code;

    private final String sqlType;

    ErTableColEnum(String code, String sqlType) {
        this.code = code;
        this.sqlType = sqlType;
    }

    public String getCode() {
        return code;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** 与预置列同名（不区分大小写）的编码，逗号分隔 */
    public static String getMatchingCodes(List<String> numbers) {
        // All codes are lower case, so lowering each input with Locale.ENGLISH makes the check
        // case-insensitive. For example, ["FID", "name", null, "FModelId"] gives "FID,FModelId",
        // keeping the caller's spelling, and an input with no clash gives "".
        List<String> codes = Arrays.stream(values()).map(ErTableColEnum::getCode).collect(Collectors.toList());
        return numbers.stream().filter(n -> n != null && codes.contains(n.toLowerCase(Locale.ENGLISH))).collect(Collectors.joining(","));
    }
}
