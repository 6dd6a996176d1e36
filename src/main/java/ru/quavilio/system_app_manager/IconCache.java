/*
 * Least-recently-used cache of icons keyed by package name; with LruCache's default sizeOf every
 * entry counts as one, so the size is a number of icons.
 */
package ru.quavilio.system_app_manager;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

public class IconCache extends LruCache<String, Drawable> {


    public IconCache(int size) {
        super(size);
    }

    public Drawable getIcon(String key) {
        return this.get(key);
    }
    /**
     * An existing entry is kept rather than replaced, and the lookup also marks it as recently
     * used.
     */
    public void cacheIcon(String key, Drawable icon) {
        if (getIcon(key) == null) {
            put(key, icon);
        }
    }


}
