/*
 * Runs an AppFilter's filter on a new background thread and posts the resulting list through the
 * Handler given at construction, so the ListCallback runs on that handler's thread. Each
 * loadInfoAsync call starts its own thread, so results of overlapping calls arrive in whatever
 * order those threads finish.
 */
package ru.quavilio.system_app_manager;

import android.os.Handler;

import java.util.List;

import ru.quavilio.system_app_manager.model.AppFilter;
import ru.quavilio.system_app_manager.model.AppInfo;

public class AppListLoader {
    private ListCallback callback = null;
    private Handler handler;

    public interface ListCallback {

        void onAppsLoaded(List<AppInfo> apps);
    }

    public AppListLoader(Handler handler, ListCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }


    public void loadInfoAsync(final AppFilter filter, final int mode, final List<AppInfo> apps, final int sortKey, final boolean asc) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppInfo> list = filter.filter(mode, apps, sortKey, asc);
                // With a null callback the filtering still runs, but nothing is posted.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAppsLoaded(list);
                        }
                    });
                }
            }
        }).start();
    }
}
