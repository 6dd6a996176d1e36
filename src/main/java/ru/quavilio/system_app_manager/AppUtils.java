/*
 * Static helpers for the app's screens: root and network checks, package lookup, opening store,
 * share and wiki intents, and deleting system apps through a root shell. The deletion path runs
 * deleteAppsAsync on a new thread, calls deleteSystemApp for each app in list order and posts the
 * ones that reported success to the given Handler. Intent helpers either resolve the activity
 * first and show a Toast when none exists, or catch ActivityNotFoundException and fall back to a
 * web URL.
 */
package ru.quavilio.system_app_manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.yandex.metrica.YandexMetrica;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.quavilio.system_app_manager.model.AppInfo;

public class AppUtils {
    public interface ResultCallback{

        void onResult(List<AppInfo> apps);
    }


    /**
     * True means su could be started in the root directory and waited for; the shell's exit status
     * is not read, and any exception, including a missing su binary, gives false.
     */
    public static boolean isRootAvailable() {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec("su", null, new File("/"));
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("pwd\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            process.destroy();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Context.getColor exists from API 23; older versions use the Resources method, which ignores
     * the theme.
     */
    public static int getColorCompat(Context context, int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(id) : context.getResources().getColor(id);
    }

    /**
     * NewApi is suppressed because getActiveNetwork and getNetworkCapabilities, added in API 23,
     * are reached only behind the version check.
     */
    @SuppressLint("NewApi")
    public static boolean isNetworkAvailable(final Context context) {
        boolean result = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Below API 23 the active network must be connected and of type Wi-Fi or mobile; any
            // other type, such as Ethernet, gives false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final NetworkInfo ni = cm.getActiveNetworkInfo();

                if (ni != null) {
                    result = ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE);
                }
            } else {
                final Network n = cm.getActiveNetwork();

                if (n != null) {
                    final NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    // From API 23 only the transport is checked, cellular or Wi-Fi, not whether
                    // the network has validated internet access.
                    result = (nc != null &&
                            (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)));
                }
            }
        }
        return result;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is the only signal
     * used here.
     */
    public static boolean isPackageInstalled(Context c, String packageName) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void openMarket(Activity a, String packageName) {
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // The flags make the store open outside this app's task and leave no history entry
            // behind.
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
            myAppLinkToMarket.addFlags(flags);
            a.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            // The web fallback is not guarded, so if no browser exists either, the exception
            // escapes and the event below is not reported.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }

        // The click is reported after either route opens, with the package name as its only
        // parameter.
        HashMap<String, Object> eventParameters = new HashMap<>();
        eventParameters.put("Package name", packageName);
        YandexMetrica.reportEvent("Recommendation click", eventParameters);
    }

    public static void shareApp(Activity a) {
        ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(a);
        // The shared text is the two string resources joined by one space.
        shareBuilder.setText(a.getString(R.string.send_message) + " " + a.getString(R.string.share_text));
        shareBuilder.setType("text/plain"); shareBuilder.setChooserTitle(R.string.share_title);
        shareBuilder.startChooser();
    }

    /**
     * Opens this app's store page. The market intent is resolved before starting, because
     * startActivity throws when no activity can handle it.
     */
    public static void rateApp(Activity a) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.quavilio.system_app_manager"));
        // can app resolve market?
        if ( i.resolveActivity( a.getPackageManager() ) != null ) {
            a.startActivity(i);
        } else {
            Toast.makeText( a, R.string.error_missing_market, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The URL comes from a string resource; without an app that can view it, a Toast is shown
     * instead.
     */
    public static void openWiki(Activity a) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(a.getString(R.string.wiki_url)));
        if (intent.resolveActivity(a.getPackageManager())!=null) {
            a.startActivity(intent);
        } else {
            Toast.makeText(a, R.string.error_missing_browser, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * As root, remounts /system writable, removes the whole parent folder of sourceDir (only the
     * APK when it lies directly in the shared app or priv-app folder, as on older Android), then
     * remounts it read-only. Returns true also when the file is absent. The shell's exit status is
     * never read, so true means only that the commands were sent without an exception.
     */
    public static boolean deleteSystemApp(String sourceDir) {
        try {
            if (new File(sourceDir).exists()) {
                String folder = new File(sourceDir).getParent();
                // For /system/app/Foo/Foo.apk the parent /system/app/Foo is removed; for
                // /system/app/Foo.apk the parent is /system/app, so folder becomes the APK path
                // itself.
                if (folder.endsWith("/app") || folder.endsWith("/priv-app")) folder = sourceDir;
                Process proc = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(proc.getOutputStream());
                os.writeBytes("mount -o rw,remount /system; \n");
                os.writeBytes("chmod 777 " + folder + "; \n");
                os.writeBytes("chmod 777 " + sourceDir + "; \n");
                os.writeBytes("rm -r " + folder + "; \n");
                os.writeBytes("mount -o ro,remount /system; \n");
                os.flush();
                // No exit command is written; closing the stream ends the shell's input so that it
                // stops and waitFor can return.
                os.close();
                proc.waitFor();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletions run one after another on a new thread; the posted list holds, in input order, only
     * the apps whose delete returned true.
     */
    public static void deleteAppsAsync(final List<AppInfo> apps, final Handler handler, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppInfo> list = new ArrayList<>();
                for (AppInfo i : apps) {
                    if (deleteSystemApp(i.sourceDir)) list.add(i);
                }
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(list);
                        }
                    });
                }
            }
        }).start();
    }
}
