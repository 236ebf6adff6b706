/*
 * GZIP-compresses UTF-8 text to bytes and back, with Base64 wrappers so compressed data can be
 * passed around as a string; I/O failures become KDBizException.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;

/**
 * GZIP 压缩：文本压缩为字节，或压缩后 Base64 编码（导出文件、页面缓存）
 */
public class GZIPUtils {

    public static byte[] compress(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("压缩失败：" + e.getMessage());
        }
        // The bytes are read only after the try block has closed the GZIP stream, because closing
        // writes the trailer; reading inside the block would give an incomplete archive.
        return bytes.toByteArray();
    }

    public static String uncompressToString(byte[] zipped) {
        // Non-GZIP input fails in the stream constructor with a ZipException, an IOException, so
        // it also becomes KDBizException.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("解压失败：" + e.getMessage());
        }
    }

    public static String zipAndBase64(String text) {
        return Base64.getEncoder().encodeToString(compress(text));
    }

    public static String unZipAndBase64(String base64) {
        // Invalid Base64 throws IllegalArgumentException directly, before any GZIP handling.
        return uncompressToString(Base64.getDecoder().decode(base64));
    }
}
