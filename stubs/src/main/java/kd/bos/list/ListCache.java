// Stand-in for the Kingdee Cosmic platform: the list state kept in the page cache (the stand-in keeps it in the control).
package kd.bos.list;

import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void savePageCache() {
        pageCache.saveChanges();
    }
}
