/*
 * Builds an AppInfo for every installed application on a new background thread. The finished list
 * is delivered through LoadCallback on the Handler passed to the constructor. Each entry combines
 * PackageManager data (label, paths, version, system flag) with the size and modification time of
 * the APK file at publicSourceDir. The loader keeps no state between calls, so each loadApps call
 * starts its own thread and posts its own list.
 */
package ru.quavilio.system_app_manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.quavilio.system_app_manager.model.AppInfo;

public class AppLoader {

    private Context context;
    private LoadCallback callback = null;
    /**
     * Decides which thread the callback runs on. The list is posted only after the loop ends, so
     * the receiver never sees a partly built list.
     */
    private Handler handler;

    public AppLoader(Context context, Handler handler, LoadCallback callback) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    public interface LoadCallback {
        void onAllAppsLoaded( List<AppInfo> apps );
    }

    private String getAppLabel(Context context, ApplicationInfo app) {

        PackageManager packageManager = context.getPackageManager();

        return packageManager.getApplicationLabel(app).toString();
    }

    /**
     * Formatter.formatFileSize turns a byte count into a short, locale-aware string with a unit
     * scaled to the value, such as kB or MB.
     */
    private String formatSize(Context context, long size) {

        return Formatter.formatFileSize(context, size);
    }

    private boolean isSystemApp(PackageInfo packageInfo) {

        // Only the FLAG_SYSTEM bit is tested, so any flags value with that bit set counts as a
        // system app, whatever other bits are present.
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public void loadApps() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                final PackageManager packageManager = context.getPackageManager();

                final List<AppInfo> apps = new ArrayList<>();

                for (final ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {

                    try {

                        // A second lookup per app is needed because versionName and versionCode
                        // come from PackageInfo, not ApplicationInfo.
                        PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, 0);

                        // File.length and lastModified return 0 for a file that is missing or
                        // unreadable, so such an app shows a zero size instead of failing.
                        File file = new File(info.publicSourceDir);

                        String size = formatSize(context, file.length());

                        final AppInfo app = new AppInfo(
                                getAppLabel(context, info),
                                info.packageName,
                                info.sourceDir,
                                info.publicSourceDir,
                                packageInfo.versionName,
                                packageInfo.versionCode,
                                isSystemApp(packageInfo),
                                size,
                                file.lastModified(),
                                info.dataDir,
                                info.nativeLibraryDir,
                                file.length());

                        apps.add( app );

                    } catch (final PackageManager.NameNotFoundException e) {
                        // A package whose lookup fails is logged and left out, so the delivered
                        // list can be shorter than the installed list.
                        e.printStackTrace();
                    }
                }

                // With a null callback the list is built and then discarded.
                if (callback != null) {

                    handler.post( new Runnable() {
                        @Override
                        public void run() {

                            callback.onAllAppsLoaded( apps );
                        }
                    });
                }
            }
        }).start();
    }
}
