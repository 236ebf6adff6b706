/*
 * Reads a tree previously serialized into the page cache under the given key and deserializes it
 * into a TreeNode, returning null when that key holds nothing.
 */
package kd.epm.epbs.common.member.f7;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 成员F7 树的工具
 */
public class F7TreeUtils {

    /**
     * 页面缓存中的整棵树（BaseTreeBuilder 构建时缓存）
     */
    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String cacheKey) {
        String cached = pageCache.get(cacheKey);
        return cached == null ? null : (TreeNode) ObjectSerialUtil.deSerializedBytes(cached);
    }
}
