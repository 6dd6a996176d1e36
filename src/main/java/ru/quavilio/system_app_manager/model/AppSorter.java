/*
 * Filters apps by their system flag according to the screen mode, then sorts the result in place
 * by label, size or update time in either direction.
 */
package ru.quavilio.system_app_manager.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.quavilio.system_app_manager.R;

public class AppSorter implements AppFilter {
	/**
	 * The installed-apps mode keeps non-system apps, and every other mode value keeps system apps.
	 * The result is a new list, so the order of apps is left unchanged.
	 */
	private List<AppInfo> filterAndSort(int mode, List<AppInfo> apps, int sortKey, boolean asc) {
		List<AppInfo> filtered = new ArrayList<>();
		if (mode == R.string.menu_installed) {
			for (AppInfo app : apps) {
				if (!app.isSystem) {
					filtered.add(app);
				}
			}
		} else {
			for (AppInfo app : apps) {
				if (app.isSystem) {
					filtered.add(app);
				}
			}
		}
		sort(filtered, sortKey, asc);
		return filtered;
	}

	// sortKey: 0 = by label, 1 = by size, 2 = by update time
	public static void sort(List<AppInfo> apps, int sortKey, boolean asc) {
		// Descending comparators swap their operands. With sizes 10 and 20, compare(10, 20)
		// becomes 20 versus 10 and returns a positive value, so the 20 entry sorts first.
		Comparator<AppInfo> comparator = null;
		if (sortKey == 0) {
			comparator = asc ? new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					// Label order ignores case, so "apps" and "Apps" compare equal; because
					// Collections.sort is stable, they keep their input order.
					return o1.label.compareToIgnoreCase(o2.label);
				}
			} : new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					return o2.label.compareToIgnoreCase(o1.label);
				}
			};
		}

		if (sortKey == 1) {
			comparator = asc ? new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					return Long.valueOf(o1.size).compareTo(o2.size);
				}
			} : new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					return Long.valueOf(o2.size).compareTo(o1.size);
				}
			};
		}

		if (sortKey == 2) {
			comparator = asc ? new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					return Long.valueOf(o1.updateTime).compareTo(o2.updateTime);
				}
			} : new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					return Long.valueOf(o2.updateTime).compareTo(o1.updateTime);
				}
			};
		}

		// Sorts the caller's list in place.
		Collections.sort(apps, comparator);
	}

	@Override
	public List<AppInfo> filter(int mode, List<AppInfo> apps, int key, boolean asc) {
		return filterAndSort(mode, apps, key, asc);
	}
}
