/*
 * Wraps an IPageCache in a dynamic proxy that intercepts get, put, remove and saveChanges. String
 * values of 10000 characters or more wait in an in-memory map and are written as big objects only
 * when the cache is flushed. Shorter values for keys that are new or already tracked go into a
 * small-value map, which is saved as one JSON entry. Platform-prefixed keys and keys already held
 * by the real cache are written straight through. The constructor reloads the big-key set and
 * small map from the real cache, and pushCache persists them. Straight-through writes are counted
 * per method and key in a monitor that can be dumped as JSON.
 */
package kd.epm.epbs.formplugin;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * PgCache的代理类，
 * - 用于将大文本（>=10000）缓存到内存中，仅在saveChanges时同步到PgCache
 * - 用于拦截PageCache请求并统计访问次数
 */
public interface IPageCacheProxy {
	IPageCache getPageCache();

    /**
     * Handler behind getProxy; pending big values and small-map changes reach the real cache only
     * when pushCache runs, either called directly or through an intercepted saveChanges.
     */
    class PageCacheProxy implements InvocationHandler {
        // original pagecache obj
        private final IPageCache pageCache;

        /**
         * Counts only operations that reach the real cache directly or during a flush; reads and
         * writes absorbed by the in-memory maps are not recorded.
         */
        private PageCacheMonitor monitor;

        // 大文本类型缓存（map, string>=1w）
        private Map<String, String> bigDataCache;

        // 小文本类型缓存
        private Map<String, String> smallDataCache;

        // 是否存在小文件修改操作
        private boolean isModified4SmallDataCache = false;

        // 大文本类型key列表
        private Set<String> bigDataCacheKeys;

        // 存放大文本缓存的key缓存
        private static final String BCM_BIGDATA_KEY = "bcm_bigData_Key_";
        // 存放小文本缓存的key缓存
        private static final String BCM_SMALLDATA_KEY = "bcm_smallData_Key_";

        // 文本大小阈值
        private static final int threshold = 10000;

        // bos平台的key前缀，直接写入pageCache
        private static Set<String> bosKey = Collections.unmodifiableSet(Sets.newHashSet("ConfirmCallBackListener.", "_Tab_Selected_"));
        /**
         * bigDataCache starts empty because earlier flushed big values already live as big objects
         * in the real cache, and their keys in bigDataCacheKeys send get to getBigObject.
         */
        public PageCacheProxy(IPageCache pageCache) {
            this.pageCache = pageCache;
            this.monitor = new PageCacheMonitor();
            this.bigDataCache = new HashMap<>();
            // 初始化大textcache的key
            String dataKeys = this.pageCache.get(IPageCacheProxy.PageCacheProxy.BCM_BIGDATA_KEY);
            // A missing or empty entry yields a new set; otherwise the stored JSON is parsed back
            // into the key set.
            this.bigDataCacheKeys = StringUtils.isEmpty(dataKeys) ? new HashSet<>() : ObjectSerialUtil.parseObject(dataKeys, Set.class);
            // 初始化小textcache
            String smallDataKeys = this.pageCache.get(IPageCacheProxy.PageCacheProxy.BCM_SMALLDATA_KEY);
            this.smallDataCache = StringUtils.isEmpty(smallDataKeys) ? new HashMap<>() : ObjectSerialUtil.parseObject(smallDataKeys, Map.class);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Calls with no arguments, or with a single non-String argument, carry no cache key;
            // saveChanges is turned into a flush and everything else goes to the real cache
            // unchanged.
            if (args == null || args.length == 1 && !(args[0] instanceof String)) {
                if ("saveChanges".equals(method.getName())) {
                    pushCache();
                    return null;
                } else {
                    return method.invoke(pageCache, args);
                }
            }
            Object result = null;
            String val = null;
            // Every remaining path treats the first argument as the String key.
            String key = (String) args[0];
            // put(String key, String value)
            if ("put".equals(method.getName())) {
                // FormShowParameter 同时写入pageCache
                if (FormShowParameter.class.getSimpleName().equals(key) && args[1] instanceof String) {
                    // This write happens in addition to the rules below, so the same key may also
                    // land in one of the proxy's maps.
                    pageCache.put(key, (String) args[1]);
                }

                if (args[1] instanceof String) {
                    val = (String) args[1];
                    // Example: a 10000-character value is held here until flush, while a
                    // 9999-character value falls to the branches below.
                    if (val.length() >= threshold) {
                        bigDataCache.put(key, val);
                        // bigDataCacheKeys需要记录key，防止操作被放置到大数据的key也能被识别
                        bigDataCacheKeys.add(key);
                        // 如果 小数据缓存中有，那需要进行移除
                        if (smallDataCache.containsKey(key)) {
                            smallDataCache.remove(key);
                            this.isModified4SmallDataCache = true;
                        }
                    } else if (bosKey.stream().anyMatch(key::startsWith)) { //bos平台缓存不享受快速缓存服务
                        pageCache.put(key, val);
                        monitor(args, method.getName());
                    //其余缓存均为临时key，进行加速
                    } else if (smallDataCache.containsKey(key) || pageCache.get(key) == null) {// 缓存存在更新、不存在缓存加入到缓存，其他情况存pgcache
                        this.smallDataCache.put(key, val);
                        this.isModified4SmallDataCache = true;
                        // Dropping the pending big value stops get from returning the old long
                        // string ahead of the new short one.
                        if (bigDataCacheKeys.remove(key)) {// 字符串长度发生变化，需要从大数据缓存中清除
                            bigDataCache.remove(key);
                        }
                    } else {// 普通缓存
                        pageCache.put(key, val);
                        monitor(args, method.getName());
                    }
                } else {
                	// 小缓存中存在回空
                    if (args[1] == null && smallDataCache.containsKey(key)) {
                        smallDataCache.put(key, null);
                        this.isModified4SmallDataCache = true;
                    } else {
                    	pageCache.put(key, val);
                    }

                }
                // get(String key)
            } else if ("get".equals(method.getName())) {
                // Lookup order: pending big value, flushed big object, small map, then the real
                // cache.
                String value = bigDataCache.get(key);
                if (value != null) {// 在大数据缓存中，请求大数据缓存
                    result = value;
                } else if (bigDataCacheKeys.contains(key)) {// 已同步到pgcache的大数据，从大对象缓存中获取
                    result = pageCache.getBigObject((String) args[0]);
                } else {
                    String tempValue = smallDataCache.get(key);
                    if(tempValue != null) {// 小数据缓存中
                        result = tempValue;
                    } else {// 请求pgcache
                        result = pageCache.get(key);
                    }
                }
                // remove(String key)
            } else if ("remove".equals(method.getName())) {
                // A key counts as big if it has a pending value or is recorded in
                // bigDataCacheKeys; in that case the big object is removed from the real cache
                // instead.
                if (bigDataCache.remove(key) == null && !bigDataCacheKeys.remove(key)) { // 未命中bigdata缓存,
                    if (!smallDataCache.containsKey(key)) {
                        pageCache.remove(key);
                        monitor(args, method.getName());
                    } else {// 在小缓存里面，直接put空值覆盖
                        this.smallDataCache.put(key, null);
                        this.isModified4SmallDataCache = true;
                    }
                } else {
                    pageCache.removeBigObject((String) args[0]);
                }
                // other
            } else {
                result = method.invoke(pageCache, args);
            }
            return result;
        }

        /**
         * 记录pageCache访问
         */
        private void monitor(Object[] args, String method) {
            // Records under a key such as "[put]-abc"; the value argument is passed but not used
            // by addMonitor.
            monitor.addMonitor((String) args[0], args.length > 1 ? (String) args[1] : "", method);
        }

        /**
         * Flush order: write pending big values and clear them, always save the big-key set, save
         * the small map only if it changed, reset the flag, then run the real cache's saveChanges.
         * Big keys stay recorded so later gets read them through getBigObject.
         */
        public void pushCache() {
            bigDataCache.entrySet().forEach(e -> {
                pageCache.putBigObject(e.getKey(), e.getValue());
                monitor(new Object[]{e.getKey()}, "putBigObject");
            });
            bigDataCache.clear();
            pageCache.put(IPageCacheProxy.PageCacheProxy.BCM_BIGDATA_KEY, ObjectSerialUtil.toJson(bigDataCacheKeys));
            if (isModified4SmallDataCache) {
                pageCache.put(IPageCacheProxy.PageCacheProxy.BCM_SMALLDATA_KEY, ObjectSerialUtil.toJson(smallDataCache));
                //smallDataCache小文件缓存
                monitor(new Object[]{BCM_SMALLDATA_KEY}, "put");
            }
            // 备份后重置修改
            this.isModified4SmallDataCache = false;
            // saveChanges
            invokeSaveChanges(pageCache, "saveChanges");
        }

        /**
         * 通过反射调用实现类的同步方法，失败时忽略
         */
        private void invokeSaveChanges(Object obj, String methodName) {
            try {
                Class<?> clazz = obj.getClass();
                // Invokes the first public method with the given name with no arguments; if none
                // exists nothing happens.
                for (Method m : clazz.getMethods()) {
                    if (m.getName().equals(methodName)) {
                        m.invoke(obj);
                        return;
                    }
                }
            } catch (Exception e) {
                return;
            }
        }

        /**
         * The proxy exposes the interfaces declared by the real cache's class and routes every
         * call on them to invoke.
         */
        public IPageCache getProxy() {
            return (IPageCache) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), pageCache.getClass().getInterfaces(), this);
        }
        public IPageCache getOriginalPageCache(){
                  return pageCache;
        }
        /**
         * Sums all counters and stores the total under "[count]" before serialising; for example
         * counts of 2 and 1 give "[count]" = 3.
         */
        public String toJsonMonitor() {
            int invCount = 0;
            for (Integer integer : this.monitor.monitor.values()) {
                int c = integer.intValue();
                invCount += c;
            }
            this.monitor.monitor.put(String.format("[%s]", "count"), invCount);
            return ObjectSerialUtil.toJson(this.monitor.monitor);
        }
    }

    class PageCacheMonitor {
        // [method]-key 调用计数
        private Map<String, Integer> monitor = new HashMap<>();

        /**
         * 记录访问次数
         */
        protected void addMonitor(String cachKey, String cacheVal, String methodName) {
			// The first call for a method and key stores 1, and each later call adds one.
			this.monitor.compute(String.format("[%s]-%s", methodName, cachKey), (k, oldVal) -> {
				return oldVal == null ? 1 : ++oldVal;
			});
        }
    }
}
