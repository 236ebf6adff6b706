/*
 * Base contract for pages that exchange CommandParam messages. The three message hooks do nothing
 * by default; MainPage and SubPage supply the sending side. Listener registrations live in the
 * page cache as a serialized PageListenerRegister under InteractivePageConstant.LISTENERS, updated
 * by read, modify and write back.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public interface InteractivePage {

    default void afterDealMsg(CommandParam com) {

    }

    default void dealMsg(CommandParam com) {

    }

    default void sendMsg(IFormView curview, CommandParam com) {

    }

    /**
     * Loads the stored register, or starts an empty one, then adds the entry and writes it back.
     * Registering the same triple twice stores it twice.
     */
    default void addListener(IPageCache pageCache, String page, String controlkey, String event) {
        String cache = pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister re = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        re.registListener(page, controlkey, event);
        pageCache.put(InteractivePageConstant.LISTENERS, ObjectSerialUtil.toByteSerialized(re));
    }

    /**
     * Never returns null: an empty register is returned when nothing is cached. Changes to the
     * returned register are not saved unless it is written back.
     */
    default PageListenerRegister getListener(IPageCache pageCache) {
        String cache = pageCache.get(InteractivePageConstant.LISTENERS);
        PageListenerRegister re = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return re;
    }
}
