/*
 * Sends screen-view hits to the AT Internet tracker for views in the main activity's pagers.
 * sendView drops views whose pager page is not the visible one or whose index differs from a
 * locked index. It then maps the level ("page", "article", "gallery", bookmarks or empty) to a
 * screen name and up to three chapters taken from the publication's structure entry.
 * sendScreenToAt drops a hit identical to the previous one and clears the lock whenever a hit goes
 * out. The last-sent key and the locked index are static and shared by all callers.
 */
package net.zalsarix.app.stat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.atinternet.tracker.ATInternet;

import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.activity.ActMain;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.view.PagerMain;
import net.zalsarix.app.view.PagerSub;

public class HStatAtInternet {

    private static final String TAG = "HStatAtInternet";
    /**
     * Key of the last hit as "screen|ch1|ch2|ch3"; null chapters appear as "null" in it.
     */
    private static String lastSend = null;
    /**
     * -1 means unlocked; lockIndex sets it, and unlockIndex or any sent hit clears it.
     */
    private static int lockedIndex = -1;

    public static void lockIndex(int index) {
        Log.v(TAG, "lockIndex: " + index);
        lockedIndex = index;
    }

    public static void unlockIndex() {
        Log.v(TAG, "unlockIndex");
        lockedIndex = -1;
    }

    /**
     * Returns true once a hit has been passed to sendScreenToAt, even if that call then drops it
     * as a duplicate.
     */
    public static boolean sendView(Activity activity, String level, int iNum, String id, String title, String url, PublicationModel publicationModel) {

        Log.v(TAG, "sendView" +
                ", level: " + level +
                ", iNum: " + iNum +
                ", id: " + id +
                ", title: " + title +
                ", url: " + url +
                ", publicationModel: " + publicationModel
        );

        if (activity == null || activity.isFinishing()) return false;

        if (activity instanceof ActMain) {
            if ("article".equals(level)) {
                PagerSub pagerSub = ((ActMain)activity).getPagerSub();
                if (pagerSub != null) {
                    Log.v(TAG, "sendView, pager.getCurrentItem(): " + pagerSub.getCurrentItem());
                    // Article views count only for the visible sub pager page; for example, iNum 3
                    // while item 2 is current returns false.
                    if (!pagerSub.isPagerShown() || pagerSub.getCurrentItem() != iNum) {
                        return false;
                    }
                    // With lockedIndex 5, only an article view with iNum 5 passes.
                    if (HStatAtInternet.lockedIndex != -1 && HStatAtInternet.lockedIndex != iNum) {
                        return false;
                    }
                }
            }

            if ("page".equals(level)) {
                ActMain actMain = (ActMain) activity;
                // Page views are suppressed while the sub pager is shown over the main pager.
                if (actMain.getPagerSub().isPagerShown()) return false;
                PagerMain pagerMain = actMain.getPagerMain();
                if (pagerMain != null) {
                    if (pagerMain.getCurrentItem() != iNum) {
                        return false;
                    }
                }
            }
        }

        // With no level, the title alone becomes the screen name, and without a title nothing is
        // sent.
        if (TextUtils.isEmpty(level)) {
            if (!TextUtils.isEmpty(title)) {
                sendScreenToAt(title,null, null, null);
                return true;
            }
            return false;
        }

        Context appContext = App.getAppContext();
        // Bookmark views are recognised by the localized menu string and send the level as the
        // screen and the title as chapter 1.
        if (level.equals(appContext.getString(R.string.menu_user_bookmarks))) {
            sendScreenToAt(level,title,null, null);
            return true;
        }

        if (publicationModel == null) {
            return false;
        }

        Map<?, ?> obj = publicationModel.findItemInStructureById(id);
        if (obj == null) {
            return false;
        }

        String screen = appContext.getString(R.string.edition);
        // String concatenation turns a missing "ymd" into the text "null".
        String ymd = ""+publicationModel.get("ymd");

        if ("page".equals(level)) {
            String section = (String) obj.get("sectionTitle");
            String subTitle = (String) obj.get("title");
            // Example: sectionTitle "Sport" and title "Football" give "Sport Football"; an empty
            // subtitle leaves "Sport".
            if (!subTitle.equals("")) section += " " + subTitle;
            sendScreenToAt(screen, ymd, section, null);
            return true;
        }
        else if ("article".equals(level)) {
            String section = (String) obj.get("sectionTitle");
            String subTitle = (String) obj.get("pageTitle");
            if (!subTitle.equals("")) section += " " + subTitle;
            sendScreenToAt(screen, ymd, section, (String) obj.get("title"));
            return true;
        }
        else if ("gallery".equals(level)) {
            String section = (String) obj.get("sectionTitle");
            Object obj_level = obj.get("level");
            String subTitle;
            // The gallery's subtitle comes from pageTitle when the item is an article and from its
            // title otherwise; the gallery's own title becomes chapter 3.
            if ("article".equals(obj_level)) {
                subTitle = (String) obj.get("pageTitle");
            }
            else {
                subTitle = (String) obj.get("title");
            }
            if (!subTitle.equals("")) section += " " + subTitle;
            sendScreenToAt(screen, ymd, section, title);
            return true;
        }

        return false;
    }

    public static void sendScreenToAt(String screen, String ch1, String ch2, String ch3) {

        String currentSend = screen + "|" + ch1 + "|" + ch2 + "|" + ch3;
        // Consecutive identical hits are skipped.
        if (currentSend.equals(lastSend)) return;
        lastSend = currentSend;
        // A sent hit ends any index lock set through lockIndex.
        lockedIndex = -1;

        Log.v(TAG, "sendScreenToAt, screen: " + screen + ", ch1: " + ch1 + ", ch2: " + ch2 + ", ch3: " + ch3);
        ATInternet.getInstance().getDefaultTracker()
                .Screens()
                .add(screen, ch1, ch2, ch3)
                .sendView();
    }

}
