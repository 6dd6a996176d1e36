/*
 * Contract for turning the full app list into the list shown for a mode, sort key and direction.
 */
package ru.quavilio.system_app_manager.model;

import java.util.List;

public interface AppFilter {
	List<AppInfo> filter(int mode, List<AppInfo> apps, int key, boolean asc);
}
