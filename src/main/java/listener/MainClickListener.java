/*
 * Runs one main-screen action per click, chosen only by the number fixed at construction; the
 * clicked view itself is not read. Most actions go to the activity's presenter or to AppUtils, and
 * a few change the activity's views directly.
 */
package listener;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import ru.quavilio.system_app_manager.AppPreferences;
import ru.quavilio.system_app_manager.AppUtils;
import ru.quavilio.system_app_manager.R;
import ru.quavilio.system_app_manager.activity.MainActivity;

/**
 * The main screen's click handler. The action number is the one MainActivity gives each view,
 * from 0 to 21.
 */
public class MainClickListener implements View.OnClickListener {
    private final MainActivity activity;
    /**
     * A number with no case makes every click do nothing.
     */
    private final int action;

    public MainClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // Cases 0 and 1 make the same setFilter calls as the drawer's installed and system
                // items, without the drawer's extra steps.
                activity.presenter.setFilter(R.string.menu_installed);
                break;
            case 1:
                activity.presenter.setFilter(R.string.menu_system);
                break;
            case 2:
                // Copies what getInfoText gathers from the information layout, labelled with the
                // information menu's title, then confirms with a short toast.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.menu_info), activity.presenter.getInfoText()));
                Toast.makeText(activity, R.string.info_copied, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                AppUtils.openWiki(activity);
                break;
            case 4:
                // Stores false under the key that init reads with a default of true, so the
                // dismissed hint stays hidden on later starts too.
                activity.rootHintView.setVisibility(View.GONE);
                AppPreferences.getInstance().putBooleanPref("SHOW_ROOT_HINT", Boolean.FALSE);
                break;
            case 5:
                AppUtils.rateApp(activity);
                break;
            case 6:
                activity.presenter.openPrivacy();
                break;
            case 7:
                activity.presenter.uninstallSelected();
                break;
            case 8:
                activity.presenter.clearSelection();
                break;
            case 9:
                // Cases 9 to 15 open a store page; each string is a package id followed by a
                // referrer parameter, passed to openMarket as is.
                AppUtils.openMarket(activity, "ru.quavilio.avatarmaker&referrer=utm_source%3Dsam");
                break;
            case 10:
                AppUtils.openMarket(activity, "ru.quavilio.hag_mcbox&referrer=utm_source%3Dsam");
                break;
            case 11:
                AppUtils.openMarket(activity, "org.sketcher&referrer=utm_source%3Dsam");
                break;
            case 12:
                AppUtils.openMarket(activity, "ru.quavilio.basicpdfviewerreader&referrer=utm_source%3Dsam");
                break;
            case 13:
                AppUtils.openMarket(activity, "ru.quavilio.simplepdfreader&referrer=utm_source%3Dsam");
                break;
            case 14:
                AppUtils.openMarket(activity, "ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3&referrer=utm_source%3Dsam");
                break;
            case 15:
                AppUtils.openMarket(activity, "ru.quavilio.djvureaderdocviewer&referrer=utm_source%3Dsam");
                break;
            case 16:
                // The emptied text fires afterTextChanged, which refilters to the whole list and
                // hides the close button.
                activity.searchEditText.setText("");
                break;
            case 17:
                activity.presenter.showSortDialog(activity);
                break;
            case 18:
                activity.presenter.buyAdFree();
                break;
            case 19:
                // Cases 19 to 21 open the drawer, open the search bar, or clear the search and
                // close its bar.
                activity.openDrawer();
                break;
            case 20:
                activity.openSearch();
                break;
            case 21:
                activity.clearSearch();
                break;
        }
    }
}
