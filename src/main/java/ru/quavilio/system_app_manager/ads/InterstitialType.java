/*
 * Int action codes for runPendingAction; NONE (-1) means nothing is pending, source-retained only.
 */
package ru.quavilio.system_app_manager.ads;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
@Retention(RetentionPolicy.SOURCE)
public @interface InterstitialType {
	int NONE = -1;
	int CHANGE_LIST = 0;
	int SHOW_INFORMATION = 1;
}
