/*
 * Names the two cache kinds, common and temporary.
 */
package kd.epm.epbs.common.enums;

/**
 * 缓存类型：公共缓存、临时缓存
 */
public enum CacheTypeEnum {
    CommonCache,
    TemporaryCache
}
