/*
 * Application subclass that does per-process setup before any activity runs. It publishes itself
 * through the static instance field, activates YandexMetrica analytics with automatic activity
 * tracking, and initialises AppPreferences. Ads are started only when the process is the app's
 * main one. That check finds the current process name by matching Process.myPid() against the
 * running app processes reported by ActivityManager.
 */
package ru.quavilio.system_app_manager;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.List;

import ru.quavilio.system_app_manager.ads.AdsHelper;

public class App extends Application {

    /**
     * Set at the start of onCreate, so it stays null until the Application object for this process
     * has been created.
     */
    public static App instance;

    /**
     * Returns null when ActivityManager is unavailable or when no running process has this pid;
     * isMainProcess treats both cases as "not the main process".
     */
    private String getCurrentProcessName() {

        // Get the pid of the current process
        final int pid = Process.myPid();
        final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManager == null ) {
            return null;
        }

        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if( appProcesses != null ) {
            for ( ActivityManager.RunningAppProcessInfo info : appProcesses ) {
                if( info.pid == pid ) {
                    return info.processName;
                }
            }
        }


        return null;
    }

    /**
     * Android names the default process after the package, so a secondary process named with a
     * colon suffix, such as package:remote, fails the equality check and returns false.
     */
    private boolean isMainProcess() {

        // Get current process name
        String process = getCurrentProcessName();
        if( process == null ) {
            return false;
        }
        // check if we are running on the main process
        return getPackageName().equals(process);
    }

    @Override
    public void onCreate() {

        instance = this;

        // A placeholder in the shape activate accepts: put the app's real AppMetrica key here.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000000").build();

        YandexMetrica.activate(getApplicationContext(), config);


        YandexMetrica.enableActivityAutoTracking(this);

        AppPreferences.init( this );

        // Ads are skipped in every other process, and also when the process-name lookup returns
        // null.
        if( isMainProcess() ) {
            AdsHelper.initAds( this );
        }

        super.onCreate();
    }
}
