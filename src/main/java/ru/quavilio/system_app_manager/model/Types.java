/*
 * Groups screen identifiers as int constants 0 to 3 inside a source-retained annotation, so they
 * carry no runtime checking.
 */
package ru.quavilio.system_app_manager.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Types {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Screen {
        int APPS = 0;
        int ABOUT = 1;
        int RECOMMENDATIONS = 2;
        int INFO = 3;
    }
}
