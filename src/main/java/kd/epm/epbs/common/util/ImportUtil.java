/*
 * Reads uploaded import files from the platform temp-file cache by URL, either as whole UTF-8
 * strings or as open streams.
 */
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;

/**
 * 导入文件：读取上传到文件服务的导入文件
 */
public class ImportUtil {

    /** 每个文件的文本内容（UTF-8） */
    public static List<String> getImportString(List<String> urls) {
        List<String> contents = new ArrayList<>(urls.size());
        for (String url : urls) {
            // Each stream is closed after reading; a failure on any file ends the whole call with
            // KDBizException, and no partial list is returned.
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                contents.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new KDBizException("读取导入文件失败：" + e.getMessage());
            }
        }
        return contents;
    }

    /** 每个文件的输入流 */
    public static List<InputStream> getImportStreams(List<String> urls) {
        // All streams are opened at once and returned still open; the caller has to close each
        // one.
        return urls.stream().map(url -> CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))
                .collect(Collectors.toList());
    }
}
