/*
 * Builds the app's settings screen from the R.xml.prefs resource, keeps the summaries under some
 * preferences current, and runs actions when certain entries are tapped. initPreferences records,
 * for each handled key, its Preference plus three flags, and onSharedPreferenceChanged reads that
 * table to rebind summaries when a stored value changes. Tapped actions either start outside
 * intents, show dialogs, or broadcast NinaRequest objects carrying actions such as "go", "view",
 * "waiting-show" and "waiting-hide". A receiver registered between onStart and onStop listens for
 * NinaRequest broadcasts so the downloaded-data size is recomputed after publications are deleted
 * or downloaded.
 */
package net.zalsarix.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.App;
import net.zalsarix.app.R;
import net.zalsarix.app.account.Account;
import net.zalsarix.app.account.Billing;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.AutoUpdate;
import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.HTime;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class FrgSettings extends PreferenceFragmentCompat implements
    Preference.OnPreferenceClickListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = "FrgSettings";
  /**
   * Each key must name an entry in R.xml.prefs, because addPreference looks these keys up with
   * findPreference.
   */
  private static final String PREF_ACTION_DELETE_DOWNLOADED = "action_delete_downloaded";
  private static final String PREF_ACTION_VERSION = "action_version";
  private static final String PREF_ACTION_FEEDBACK = "action_feedback";
  private static final String PREF_ACTION_RECOMMEND = "action_recommend";
  private static final String PREF_ACTION_IMPRESSUM = "action_impressum";
  private static final String PREF_ACTION_PRIVACY = "action_privacy";
  private static final String PREF_ACTION_TERMS = "action_terms";
  private static final String PREF_ACTION_LOGIN = "action_login";
  private static final String PREF_ACTION_SHOP_RESTORE = "action_shop_restore";

  /**
   * Maps a preference key to a row holding "preference" and the Boolean flags "bindSummary",
   * "bindSummaryCustom" and "clickCustom". Change handling uses the flags to decide which binding
   * to repeat.
   */
  private Map<String, Map<String, Object>> preferences;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    Log.v(TAG, "onCreatePreferences");
    addPreferencesFromResource(R.xml.prefs);
    // Must run after addPreferencesFromResource, since the lookups in addPreference only find
    // preferences that are already inflated.
    initPreferences();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setDivider(ContextCompat.getDrawable(getContext(), R.drawable.preference_divider));
    setDividerHeight(getResources().getDimensionPixelSize(R.dimen.settings_divider_height));
  }

  @Override
  public void onStart() {
    super.onStart();
    if (getActivity() != null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(NinaRequest.ACTION_NINA_REQUEST);
      // Registered on the activity, not the fragment, so onStop unregisters through getActivity().
      // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
      ContextCompat.registerReceiver(getActivity(), actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
  }

  @Override
  public void onResume() {
    Log.v(TAG, "onResume");
    super.onResume();
    // The listener is active only while the fragment is resumed, so summaries are rebound only for
    // changes made during that time.
    HSettings.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    Log.v(TAG, "onPause");
    HSettings.unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onStop() {
    // unregisterReceiver throws if the receiver was never registered, for example when
    // getActivity() was null in onStart. The catch logs that case so onStop still reaches
    // super.onStop().
    try {
      if (getActivity() != null) {
        getActivity().unregisterReceiver(actionReceiver);
      }
    } catch (Exception e) {
      Log.e(TAG, "onStop, unregisterReceiver exception: " + e.getMessage());
    }
    super.onStop();
  }

  /**
   * The flags passed here are, in order, plain list-summary binding, custom summary binding and
   * click handling by this fragment. Keys with only the first flag, such as "auto_update", get a
   * summary taken from a list entry.
   */
  private void initPreferences() {
    Log.v(TAG, "initPreferences");
    preferences = new HashMap<>();
    addPreference("auto_update", true, false, false);
    addPreference(App.PREF_KEY_AUTO_ARCHIVE, true, false, false);
    addPreference(App.PREF_KEY_OFFLINE_DOWNLOAD_ARTICLE, true, false, false);
    addPreference(App.PREF_KEY_OFFLINE_DOWNLOAD_GALLERY, true, false, false);
    addPreference(App.PREF_KEY_SHOW_HELP, false, false, false);
    addPreference(PREF_ACTION_DELETE_DOWNLOADED, false, true, true);
    addPreference(PREF_ACTION_VERSION, false, true, false);
    addPreference(PREF_ACTION_FEEDBACK, false, false, true);
    addPreference(PREF_ACTION_RECOMMEND, false, false, true);
    addPreference(PREF_ACTION_IMPRESSUM, false, false, true);
    addPreference(PREF_ACTION_PRIVACY, false, false, true);
    addPreference(PREF_ACTION_TERMS, false, false, true);
    addPreference(PREF_ACTION_LOGIN, false, true, true);
    addPreference(PREF_ACTION_SHOP_RESTORE, false, false, true);
  }

  private void addPreference(String key, boolean bindSummary, boolean bindSummaryCustom,
      boolean clickCustom) {
    // A key missing from the XML yields null here, and a null preference would fail in
    // bindSummaryCustom or setOnPreferenceClickListener, so every key given a custom flag must
    // exist.
    Preference preference = findPreference(key);
    Map<String, Object> row = new HashMap<>();
    row.put("preference", preference);
    row.put("bindSummary", bindSummary);
    row.put("bindSummaryCustom", bindSummaryCustom);
    row.put("clickCustom", clickCustom);
    preferences.put(key, row);
    if (bindSummary) {
      bindSummary(preference);
    }
    if (bindSummaryCustom) {
      bindSummaryCustom(preference);
    }
    if (clickCustom) {
      preference.setOnPreferenceClickListener(this);
    }
  }

  /**
   * Only a ListPreference gets a summary, and it shows the human-readable entry for the stored
   * value. If the stored value matches the third entry value, index is 2 and entries[2] is shown.
   * An unknown or missing value gives index -1 and clears the summary to null.
   */
  private void bindSummary(Preference preference) {
    Log.v(TAG, "bindSummary: " + preference);
    if (preference instanceof ListPreference) {
      Object storedValue = HSettings.get(preference.getKey());
      String stringValue = storedValue == null ? "" : storedValue.toString();
      ListPreference listPreference = (ListPreference) preference;
      int index = listPreference.findIndexOfValue(stringValue);
      CharSequence summary = index >= 0 ? listPreference.getEntries()[index] : null;
      preference.setSummary(summary);
    }
  }

  /**
   * Keys without a case here are left unchanged.
   */
  private void bindSummaryCustom(Preference preference) {
    Log.v(TAG, "bindSummaryCustom: " + preference);
    switch (preference.getKey()) {

      case PREF_ACTION_DELETE_DOWNLOADED:
        // The directory size is measured on a background thread because walking files can be slow.
        // The result is then posted to the main looper, since a preference summary may only be set
        // on the UI thread.
        AsyncTask.execute(new Runnable() {
          public void run() {
            String dirSize = HFileSystem.readableFileSize(HFileSystem.directorySize(
                new File(App.getAppContext().getFilesDir(),
                    "publication").getAbsolutePath()));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                preference.setSummary(dirSize);
              }
            });
          }
        });
        break;

      case PREF_ACTION_VERSION:
        // The surrounding blank lines pad the version summary vertically inside the list row.
        preference.setSummary(
            "\n\n" + getString(R.string.version) + ": " + App.APP_VERSION + "  (" + App.APP_VERSION_INT
                + ")\n\n");
        break;
      case PREF_ACTION_LOGIN:
        preference.setSummary(Account.getLogin());
        break;
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Log.v(TAG, "onSharedPreferenceChanged, key: " + key);

    // Keys that were never registered, such as "auth_login", have no row, so only the switch below
    // reacts to them.
    Map<String, Object> row = preferences.get(key);
    if (row != null) {
      Preference preference = (Preference) row.get("preference");
      if (Boolean.TRUE.equals(row.get("bindSummary"))) {
        bindSummary(preference);
      }
      if (Boolean.TRUE.equals(row.get("bindSummaryCustom"))) {
        bindSummaryCustom(preference);
      }
    }

    switch (key) {

      case "auto_update":
        String settingAutoUpdate = HSettings.getString("auto_update",
            getString(R.string.pref_auto_update_default));
        // Only the exact value "no" cancels automatic updates. Any other value, including a
        // missing setting that falls back to the resource default, schedules the next update.
        if ("no".equals(settingAutoUpdate)) {
          AutoUpdate.cancelNext();
        } else {
          AutoUpdate.scheduleNext();
        }
        break;

      // The login entry shows Account.getLogin(), so a change to the stored login refreshes that
      // summary even though "auth_login" has no row in the table.
      case "auth_login":
        bindSummaryCustom(findPreference(PREF_ACTION_LOGIN));
        break;
    }
  }

  /**
   * Always returns false, so every click is reported as not handled, including those the switch
   * acts on.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    Log.v(TAG, "onPreferenceClick: " + preference);
    final NinaRequest request;
    switch (preference.getKey()) {

      case PREF_ACTION_DELETE_DOWNLOADED:
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.are_you_sure).setMessage(R.string.downloaded_data_will_be_lost)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // One request object is reused: it first shows a waiting indicator with the
                // progress text, and the background task switches its action to "waiting-hide"
                // once deletion finishes.
                final NinaRequest deleteRequest = new NinaRequest(TAG);
                deleteRequest.setAction("waiting-show");
                deleteRequest.addParam("text",
                    getString(R.string.delete_in_progress));
                deleteRequest.sendBroadcast();
                AsyncTask.execute(new Runnable() {
                  public void run() {
                    // Clears the contents of the "tmp" folder and then removes publications
                    // through PublicationModel. The size summary is refreshed only when a
                    // "publication-deleted" request reaches actionReceiver.
                    HFileSystem.deleteDirContent(
                        new File(App.getAppContext().getFilesDir(), "tmp")
                            .getAbsolutePath());
                    PublicationModel.removeAllPublications();
                    deleteRequest.setAction("waiting-hide").sendBroadcast();
                  }
                });
              }
            }).setNegativeButton(android.R.string.no, null).create().show();
        break;

      case PREF_ACTION_FEEDBACK:
        try {
          // Fills the {date}, {sys_version}, {app_version} and later {device} placeholders of the
          // feedback template. A placeholder that is absent from the template is simply not
          // replaced.
          String mailText = getString(R.string.mail_feedback_text).replace("{date}",
                  HTime.ms2YmdHisText())
              .replace("{sys_version}", "Android " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")")
              .replace("{app_version}", App.APP_VERSION + " (" + App.APP_VERSION_INT + ")");
          String deviceProperties = "Manufacturer: " + Build.MANUFACTURER + ", "
              + "Model: " + Build.BRAND + ", " + Build.MODEL + ", Product: " + Build.PRODUCT
              + " (" + Build.DEVICE + ")" + ", " + "Screen: " + HDevice.getScreenSize(2)
              + " x " + HDevice.getScreenSize(3) + " x " + HDevice.getScreenDensity(
              App.getAppContext()) + ", " + "RAM: " + HFileSystem.readableFileSize(
              HDevice.getMemorySize(0)) + ", " + "Space: " + HFileSystem.readableFileSize(
              HDevice.getInternalTotalSpace()) + " (Usable: " + HFileSystem.readableFileSize(
              HDevice.getInternalUsableSpace()) + ")" + ", " + "Wifi: "
              + HDevice.isWifiOnAndConnected() + ", " + "Mobile: " + HDevice.getNetworkType();
          mailText = mailText.replace("{device}", deviceProperties);
          Intent i = new Intent(Intent.ACTION_SEND);
          i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.mail_feedback_target)});
          i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_feedback_subject));
          i.putExtra(Intent.EXTRA_TEXT, mailText);
          // The message/rfc822 type targets mail apps. If no app can handle the chooser or
          // building the text fails, the catch shows a toast instead.
          i.setType("message/rfc822");
          startActivity(Intent.createChooser(i, null));
        } catch (Exception e) {
          Log.e(TAG, "onPreferenceClick, mail exception: " + e);
          Toast.makeText(getActivity(), R.string.error_device_unsupported_action,
              Toast.LENGTH_LONG).show();
        }
        break;

      case PREF_ACTION_RECOMMEND:
        try {
          Intent i = new Intent(Intent.ACTION_SEND);
          i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_recommend_subject));
          i.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_recommend_text));
          i.setType("message/rfc822");
          startActivity(Intent.createChooser(i, null));
        } catch (Exception e) {
          Log.e(TAG, "onPreferenceClick, mail exception: " + e);
          Toast.makeText(getActivity(), R.string.error_device_unsupported_action,
              Toast.LENGTH_LONG).show();
        }
        break;

      case PREF_ACTION_IMPRESSUM:
        // Opening the imprint page is left to whatever component receives "go" requests. Privacy
        // and terms below differ only in the URL resource.
        request = new NinaRequest(TAG);
        request.setAction("go");
        request.addParam("url", getString(R.string.url_impressum));
        request.sendBroadcast();
        break;

      case PREF_ACTION_PRIVACY:
        request = new NinaRequest(TAG);
        request.setAction("go");
        request.addParam("url", getString(R.string.url_privacy));
        request.sendBroadcast();
        break;

      case PREF_ACTION_TERMS:
        request = new NinaRequest(TAG);
        request.setAction("go");
        request.addParam("url", getString(R.string.url_terms));
        request.sendBroadcast();
        break;

      case PREF_ACTION_LOGIN:
        // Asks a receiver of the broadcast to show the "login" view rather than opening it from
        // here.
        request = new NinaRequest(TAG);
        request.setAction("view");
        request.addParam("view", "login");
        request.sendBroadcast();
        break;

      case PREF_ACTION_SHOP_RESTORE:
        // The waiting indicator is shown before the asynchronous SKU query and hidden inside the
        // callback.
        NinaRequest waitRequest = new NinaRequest(TAG);
        waitRequest.setAction("waiting-show").sendBroadcast();
        Billing.getAvailableSku(new Billing.OnBillingAvailableSku() {
          public void onBillingAvailableSku(Map<String, SkuDetails> availableSku) {
            // The callback may arrive after the user left the screen, so the dialog is built only
            // while the activity exists and is not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
              int listCount = 0;
              StringBuilder message = new StringBuilder(getString(R.string.active_abo) + ": ");
              List<Map<String, Object>> shopSubscriptionAccess = Billing.getShopSubscriptionAccess();
              if (shopSubscriptionAccess != null && shopSubscriptionAccess.size() > 0) {
                // Lists only subscriptions whose productId is among the available SKUs. With two
                // access entries, one of them unknown to the store query, one line is appended and
                // listCount becomes 1.
                for (Map<String, Object> access : shopSubscriptionAccess) {
                  String productId = (String) access.get("productId");
                  if (productId != null && availableSku.containsKey(productId)) {
                    SkuDetails details = availableSku.get(productId);
                    if (details != null) {
                      message.append(details.getTitle()).append(" (").append(details.getPrice())
                          .append(")").append("\n");
                      listCount++;
                    }
                  }
                }
              }
              long timeAccess = Billing.getShopTimeAccess();
              String timeAccessHR = getString(R.string.time_access) + ": ";
              // Zero means no time-based access and shows "none". Otherwise the date is shown,
              // with "expired" added when it lies before now, for example an end one hour in the
              // past.
              if (timeAccess != 0) {
                timeAccessHR += HTime.ms2mediumDateTime(timeAccess, App.getLocale());
                if (timeAccess < System.currentTimeMillis()) {
                  timeAccessHR += " (" + getString(R.string.expired) + ")";
                }
              } else {
                timeAccessHR += getString(R.string.none);
              }
              waitRequest.setAction("waiting-hide").sendBroadcast();
              AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
              // When no subscription line was added, "none" follows the active-subscription label
              // before the time-access line.
              dialog.setTitle(R.string.goole_play_store)
                  .setMessage(message + (listCount > 0 ? "" : getString(R.string.none) + "\n")
                      + timeAccessHR).setPositiveButton(android.R.string.ok, null).create().show();
            }
          }
        });
        break;

    }
    return false;
  }

  /**
   * Ignores null intents, null actions, other actions and missing "request" extras, and passes the
   * rest to executeNinaRequest.
   */
  protected final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      NinaRequest request;
      if (intent == null) {
        return;
      }
      String action = intent.getAction();
      if (action == null) {
        return;
      }
      switch (action) {
        case NinaRequest.ACTION_NINA_REQUEST:
          request = intent.getParcelableExtra("request");
          if (request == null) {
            return;
          }
          executeNinaRequest(request);
          break;
      }
    }
  };

  /**
   * Only publication deletion or completed downloads matter here, because both change the size
   * shown under the delete entry. Any other action is ignored.
   */
  protected void executeNinaRequest(NinaRequest request) {
    switch (request.getAction()) {

      case "publication-deleted":
      case "publication-download-completed":
        bindSummaryCustom(findPreference(PREF_ACTION_DELETE_DOWNLOADED));
        break;

    }

  }

}
