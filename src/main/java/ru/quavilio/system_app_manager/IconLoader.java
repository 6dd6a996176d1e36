/*
 * Loads app icons on its own looper thread and hands each one to the IconCallback on the main
 * handler, keyed by a caller token such as a list row. pendingPackages holds the latest package
 * asked for per token; the worker reads it when a message is handled, and the main thread delivers
 * only if that token still waits for the same package. start must have run and the looper must be
 * prepared before requestIcon or cancelPending, because workerHandler is created in
 * onLooperPrepared; setCallback must come before the first icon is delivered.
 */
package ru.quavilio.system_app_manager;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IconLoader<T> extends HandlerThread {

    public interface IconCallback<T> {

        void onIconLoaded(T token, Drawable icon);
    }

    private PackageManager packageManager;
    private IconCache iconCache;

    /**
     * Shared by the worker and the main thread, hence the concurrent map; a new request for a
     * token overwrites its older one.
     */
    private ConcurrentMap<T, String> pendingPackages = new ConcurrentHashMap<>();
    private Handler mainHandler;
    private Handler workerHandler;
    private IconCallback<T> callback;

    public IconLoader(Handler handler, PackageManager packageManager, IconCache cache) {
        super("GetIconThread");
        this.packageManager = packageManager;
        mainHandler = handler;
        iconCache = cache;
    }

    private void loadIcon(final T token) {
        // The package is read when the message is handled, not when it was sent; if a token asks
        // for "a" then "b" before either runs, both messages load "b", the first delivery removes
        // the token and the second finds nothing and is dropped.
        final String packageName = pendingPackages.get(token);
        if (packageName != null) {
            try {
                final Drawable icon;
                // Icons come from the cache when present; otherwise they are fetched from the
                // PackageManager and cached under the package name.
                if (iconCache.getIcon(packageName) == null) {
                    icon = packageManager.getApplicationIcon(packageName);
                    iconCache.cacheIcon(packageName, icon);
                } else {
                    icon = iconCache.getIcon(packageName);
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // deliver only if the token still waits for this package
                        if (pendingPackages.get(token) != null && pendingPackages.get(token).equals(packageName)) {

                            pendingPackages.remove(token);
                            // The callback is invoked without a null check.
                            callback.onIconLoaded(token, icon);
                        }
                    }
                });
            } catch (PackageManager.NameNotFoundException | NullPointerException | IllegalArgumentException e) {
                // On failure nothing is delivered and the token stays in the map until a new
                // request or a null request replaces it.
                e.printStackTrace();
            }
        }
    }

    public void cancelPending() {
        // Drops queued requests not yet handled; their tokens stay in pendingPackages, and a load
        // already running still posts its result.
        workerHandler.removeMessages(0);
    }

    public void requestIcon(T token, String packageName) {
        // A null package cancels the token, so any icon already on its way for it is not
        // delivered.
        if (packageName == null) {
            pendingPackages.remove(token);
        } else {
            pendingPackages.put(token, packageName);
            workerHandler.obtainMessage(0, token).sendToTarget();
        }
    }

    public void setCallback(IconLoader.IconCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    protected void onLooperPrepared() {
        // The no-argument Handler binds to the looper of the calling thread, which here is this
        // loader's thread, so loadIcon runs off the main thread.
        workerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    @SuppressWarnings("unchecked")
                    T token = (T) msg.obj;
                    loadIcon(token);
                }
            }
        };
    }


}
