/*
 * Defines two integer codes, grouped in an annotation type, for choosing the installed or system
 * app list.
 */
package ru.quavilio.system_app_manager;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Const {

    /**
     * Source retention means the annotation is discarded at compile time and only source-level
     * tools see it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface AppListType {
        int INSTALLED = 0;
        int SYSTEM = 1;
    }
}
