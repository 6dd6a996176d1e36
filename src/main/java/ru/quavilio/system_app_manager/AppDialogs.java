/*
 * Static helpers that build two AlertDialogs and store the user's choices in AppPreferences. The
 * sort dialog saves the sort type as soon as a row is tapped. It saves the direction when one of
 * its two buttons is pressed and then asks the MainView to reload the sorted list. The uninstall
 * dialog only records that the user no longer wants to see it.
 */
package ru.quavilio.system_app_manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.quavilio.system_app_manager.presenter.MainView;

public class AppDialogs {

    public static void showSortDialog(Activity activity, final MainView mainView) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);

        builder.setTitle(R.string.sortby);

        // The saved SORT_TYPE, default 0, preselects a row. Tapping a row writes the new type at
        // once without closing the dialog, so dismissing with back keeps the new type but triggers
        // no reload until a button is pressed.
        builder.setSingleChoiceItems(R.array.sortby, AppPreferences.getInstance().getIntPref("SORT_TYPE", 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.getInstance().putIntPref("SORT_TYPE", which);
            }
        });

        // Both buttons close the dialog after their listener runs. SORT_ASC is written first so
        // the new direction is already stored when loadSortedApps runs.
        builder.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppPreferences.getInstance().putBooleanPref("SORT_ASC", Boolean.TRUE);

                mainView.loadSortedApps();

            }
        });

        builder.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppPreferences.getInstance().putBooleanPref("SORT_ASC", Boolean.FALSE);

                mainView.loadSortedApps();

            }
        });

        builder.create().show();
    }

    public static void showUninstallDialog( Activity activity ) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder( activity );

        final View inflatedView = activity.getLayoutInflater().inflate(R.layout.uninstall_dialog, null);
        builder.setView(inflatedView);

        CheckBox checkbox = inflatedView.findViewById(R.id.checkBox);

        // Only checking the box writes the preference, and unchecking it again before OK leaves
        // SHOW_UNINSTALL_DIALOG false. MainActivity.removeDeletedApps then stops showing this
        // dialog.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if( isChecked ) {
                    AppPreferences.getInstance().putBooleanPref("SHOW_UNINSTALL_DIALOG", Boolean.FALSE);
                }
            }
        });

        // A null listener means OK just dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.create().show();
    }
}
