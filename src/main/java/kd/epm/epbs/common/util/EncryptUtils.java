/*
 * Encrypts text with AES/ECB/PKCS5Padding under the constant KEY and returns Base64, and decrypts
 * the reverse way; each call builds its own Cipher, and text is UTF-8 on both sides.
 */
package kd.epm.epbs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;

/**
 * AES 加解密：数据源的用户名与密码以密文（Base64）保存
 */
public class EncryptUtils {

    private static final byte[] KEY = "kd.epm.epbs.aes!".getBytes(StandardCharsets.UTF_8);

    public static String aesEncrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Only cipher errors become KDBizException; a null text throws NullPointerException
            // before this point.
            throw new KDBizException("加密失败：" + e.getMessage());
        }
    }

    /** 解密；不是密文（如界面录入的明文）时原样返回 */
    public static String aesDecrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Any Base64 or decryption failure returns the input unchanged, so values that were
            // never encrypted pass through; null input is not caught here.
            return text;
        }
    }
}
