/*
 * Converts data-source account values to Base64 AES text and back, looking up the key on every
 * call rather than holding it in a field. Encryption failures become business exceptions, while
 * decryption failures hand back the input unchanged.
 */
package kd.epm.epbs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * AES 加解密：数据源的用户名与密码以密文（Base64）保存；密钥（16、24 或 32 字节）由部署设置 epbs.datasource.key
 * （-Depbs.datasource.key 优先，或应用配置），不写在代码中
 */
public class EncryptUtils {

    private static final String KEY = "epbs.datasource.key";

    /**
     * The system property wins, and the application configuration is read only when the property
     * is absent; an empty property is not replaced from the configuration but rejected. The key is
     * the setting's UTF-8 bytes, so a 16-character ASCII value gives AES-128.
     */
    private static SecretKeySpec key() {
        String key = System.getProperty(KEY);
        if (key == null) {
            key = ConfigurationContext.INSTANCE.loadByAppNum(AppTypeEnum.EPBS.getAppNum()).get(KEY);
        }
        if (key == null || key.isEmpty()) {
            throw new KDBizException("未设置数据源账号的加密密钥（" + KEY + "）。");
        }
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static String aesEncrypt(String text) {
        SecretKeySpec key = key();
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new KDBizException("加密失败：" + e.getMessage());
        }
    }

    /** 解密；不是密文（如界面录入的明文）时原样返回 */
    public static String aesDecrypt(String text) {
        // A missing key still throws, because this call sits outside the try. Inside it, a key of
        // the wrong length, input that is not Base64, or bytes that do not unpad under this key
        // all return the input, which is how stored plain text passes through.
        SecretKeySpec key = key();
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return text;
        }
    }
}
