/*
 * Shows the preference screen from R.xml.settings and keeps each preference's summary and enabled
 * state in step with the stored values. onCreate loads the screen, fills summaries, stores default
 * ringtone values and wires click handlers for service toggling, about, add-ons, feedback and
 * rating. It then removes preferences that do not apply to the device. While resumed, the activity
 * listens for shared preference changes and recomputes summaries for the keys it shows. The
 * plus-one preference is connected between onStart and onStop, and the service entries reflect
 * whether BatteryNotifierService is running each time they are refreshed.
 */
package com.talnezo.batterypro.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.talnezo.batterypro.AppLinks;
import com.talnezo.batterypro.BatteryNotifierService;
import com.talnezo.batterypro.BootCompletedReceiver;
import com.talnezo.batterypro.BatteryUtils;
import com.talnezo.batterypro.NotificationUtils;
import com.talnezo.batterypro.R;
import com.seldalor.preference.PlusOnePreference;

/**
 * Acts as its own SharedPreferences listener, registered in onResume and unregistered in onPause.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Looked up in onCreate. refreshServiceState writes into serviceState and serviceOptions, so
     * it must not run before onCreate has assigned them.
     */
    private Preference serviceOptions;
    private Preference serviceState;
    private Preference statusIconOptions;

    /**
     * Assigned in onCreate and used in onStart, onResume and onStop, which the activity lifecycle
     * calls only after onCreate.
     */
    private PlusOnePreference plusOneButton;

    /**
     * Used for the vibration and sound mode lists of every alert type. A stored value of "1" shows
     * the mode_always_summary string and "2" shows mode_never_summary. Any other value is
     * formatted into mode_summary with the list's displayed entry, so a value of "3" shows
     * mode_summary filled with the entry label for "3".
     */
    private void updateListSummary(ListPreference list) {
        //show selected value in summary
        String currentValue = list.getValue();
        String newSummary;
        if (String.valueOf(1).equals(currentValue)) {
            newSummary = getString(R.string.mode_always_summary);
        } else if (String.valueOf(2).equals(currentValue)) {
            newSummary = getString(R.string.mode_never_summary);
        } else {
            newSummary = getString(R.string.mode_summary, list.getEntry());
        }
        list.setSummary(newSummary);
    }

    /**
     * A null value or the system default notification URI shows the default text, and an empty
     * string shows the silent text. Any other value is parsed as a URI and shown by its ringtone
     * title. When RingtoneManager returns no ringtone for that URI, the summary is cleared.
     */
    private void updateRingtoneSummary(Preference preference, String newValue) {
        String newSummary;
        // Checking DEFAULT_NOTIFICATION_URI for null keeps toString from throwing. A null value
        // displays as default, matching the default URI that initRingtoneDefaults stores for any
        // missing key.
        if (newValue == null || (Settings.System.DEFAULT_NOTIFICATION_URI != null && newValue.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString()))) {
            preference.setSummary(R.string.alert_ringtone_is_default);
        } else {
            if (newValue.length() == 0) {
                preference.setSummary(R.string.alert_ringtone_is_silent);
            } else {
                Uri newSoundUri = Uri.parse(newValue);
                Ringtone ringTone = RingtoneManager.getRingtone(this, newSoundUri);
                if (ringTone != null) {
                    newSummary = ringTone.getTitle(this);
                    preference.setSummary(newSummary);
                } else {
                    preference.setSummary(null);
                }
            }
        }
    }

    /**
     * Fills in summary fields of preferences
     */
    protected void updateSummaries() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();

        // LOW BATTERY REPEAT TIMER
        ListPreference alert_interval = (ListPreference) preferenceScreen.findPreference("alert_interval");
        // A stored "0", which is also the fallback when the key is absent, shows the never text.
        // Any other value shows the selected entry inside the interval summary.
        alert_interval.setSummary(sharedPreferences.getString("alert_interval", "0").equals("0") ? getString(R.string.low_charge_alert_interval_never)
                : getString(R.string.alert_interval_summary, alert_interval.getEntry()));


        ListPreference vibroMode = (ListPreference) preferenceScreen.findPreference("vibro_mode");
        updateListSummary(vibroMode);

        // Mode "2", the value that selects the never summary, disables the pattern list, and every
        // other value leaves it enabled. The same rule is repeated for each alert type below.
        boolean vibroEnabled = !String.valueOf(2).equals(vibroMode.getValue());
        
        ListPreference vibroPattern = (ListPreference) preferenceScreen.findPreference("low_charge_vibro_pattern");
        vibroPattern.setSummary(vibroPattern.getEntry());
        vibroPattern.setEnabled(vibroEnabled);


        ListPreference soundMode = (ListPreference) preferenceScreen.findPreference("sound_mode");
        updateListSummary(soundMode);

        // Sound mode "2" disables both the ringtone picker and its loop toggle for the low battery
        // alert.
        boolean soundEnabled = !String.valueOf(2).equals(soundMode.getValue());
        findPreference("alert_ringtone").setEnabled(soundEnabled);
        findPreference("loop_low_battery").setEnabled(soundEnabled);


        // FULL BATTERY TIMER
        ListPreference full_charge_alert_interval = (ListPreference) preferenceScreen.findPreference("full_charge_alert_interval");
        // Follows the same rule as the low battery interval: "0" or an absent key shows the never
        // text.
        full_charge_alert_interval.setSummary(sharedPreferences.getString("full_charge_alert_interval", "0").equals("0") ? getString(R.string.full_charge_alert_interval_never)
                : getString(R.string.full_charge_alert_interval_summary, full_charge_alert_interval.getEntry()));
        
        
        ListPreference full_charge_vibroMode = (ListPreference) preferenceScreen.findPreference("full_charge_vibro_mode");
        updateListSummary(full_charge_vibroMode);

        boolean full_charge_vibroEnabled = !String.valueOf(2).equals(full_charge_vibroMode.getValue());
        
        ListPreference full_charge_vibroPattern = (ListPreference) preferenceScreen.findPreference("full_charge_vibro_pattern");
        full_charge_vibroPattern.setSummary(full_charge_vibroPattern.getEntry());
        full_charge_vibroPattern.setEnabled(full_charge_vibroEnabled);

        
        ListPreference full_charge_soundMode = (ListPreference) preferenceScreen.findPreference("full_charge_sound_mode");
        updateListSummary(full_charge_soundMode);

        boolean full_charge_soundEnabled = !String.valueOf(2).equals(full_charge_soundMode.getValue());
        findPreference("full_charge_ringtone").setEnabled(full_charge_soundEnabled);
        findPreference("loop_full_battery").setEnabled(full_charge_soundEnabled);


        // ON CONNECT TIMER        
        ListPreference on_connected_vibroMode = (ListPreference) preferenceScreen.findPreference("on_connected_vibro_mode");
        updateListSummary(on_connected_vibroMode);

        boolean on_connected_vibroEnabled = !String.valueOf(2).equals(on_connected_vibroMode.getValue());
        
        ListPreference on_connected_vibroPattern = (ListPreference) preferenceScreen.findPreference("on_connected_vibro_pattern");
        on_connected_vibroPattern.setSummary(on_connected_vibroPattern.getEntry());
        on_connected_vibroPattern.setEnabled(on_connected_vibroEnabled);

        
        ListPreference on_connected_soundMode = (ListPreference) preferenceScreen.findPreference("on_connected_sound_mode");
        updateListSummary(on_connected_soundMode);

        // The connect and disconnect alerts have only a ringtone to toggle, with no loop
        // preference.
        boolean on_connected_soundEnabled = !String.valueOf(2).equals(on_connected_soundMode.getValue());
        findPreference("on_connected_ringtone").setEnabled(on_connected_soundEnabled);
        

        // ON DISCONNECT TIMER            
        ListPreference on_disconnected_vibroMode = (ListPreference) preferenceScreen.findPreference("on_disconnected_vibro_mode");
        updateListSummary(on_disconnected_vibroMode);

        boolean on_disconnected_vibroEnabled = !String.valueOf(2).equals(on_disconnected_vibroMode.getValue());
        
        ListPreference on_disconnected_vibroPattern = (ListPreference) preferenceScreen.findPreference("on_disconnected_vibro_pattern");
        on_disconnected_vibroPattern.setSummary(on_disconnected_vibroPattern.getEntry());
        on_disconnected_vibroPattern.setEnabled(on_disconnected_vibroEnabled);

        
        ListPreference on_disconnected_soundMode = (ListPreference) preferenceScreen.findPreference("on_disconnected_sound_mode");
        updateListSummary(on_disconnected_soundMode);

        boolean on_disconnected_soundEnabled = !String.valueOf(2).equals(on_disconnected_soundMode.getValue());
        findPreference("on_disconnected_ringtone").setEnabled(on_disconnected_soundEnabled);
            
        
        // onCreate removes notification_priority on versions before Jelly Bean. Later calls from
        // the change listener then get null here, and the summary update is skipped.
        ListPreference pri = (ListPreference) preferenceScreen.findPreference("notification_priority");
        if (pri != null) {
            pri.setSummary(pri.getEntry());
        }
        
    }

    /**
     * Sets the toggle's title and summary from the live service state and mirrors the summary onto
     * the service options entry. onContentChanged runs only when contentChanged is true and the
     * options summary actually differed, so a refresh with an unchanged state does nothing more.
     * onResume passes false and toggleService passes true.
     */
    void refreshServiceState(boolean contentChanged) {
        boolean serviceRunning = BatteryNotifierService.isServiceRunning(this);
        serviceState.setTitle(serviceRunning ? R.string.stop_service : R.string.start_service);
        String summary = getString(serviceRunning ? R.string.service_is_running : R.string.service_is_stopped);
        serviceState.setSummary(summary);
        if (!summary.equals(serviceOptions.getSummary())) {
            serviceOptions.setSummary(summary);
            if (contentChanged) {
                onContentChanged();
            }
        }
    }

    /**
     * Shows the ringtone summaries first, then stores the system default notification URI for each
     * of the four ringtone keys that has no value. Summaries come from the values before the
     * write, and null already displays as default, so the text matches what is then stored.
     */
    protected void initRingtoneDefaults() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();

        Preference target = preferenceScreen.findPreference("alert_ringtone");
        String value = sharedPreferences.getString("alert_ringtone", null);
        updateRingtoneSummary(target, value);

        target = preferenceScreen.findPreference("full_charge_ringtone");
        value = sharedPreferences.getString("full_charge_ringtone", null);
        updateRingtoneSummary(target, value);

        target = preferenceScreen.findPreference("on_connected_ringtone");
        value = sharedPreferences.getString("on_connected_ringtone", null);
        updateRingtoneSummary(target, value);
        
        target = preferenceScreen.findPreference("on_disconnected_ringtone");
        value = sharedPreferences.getString("on_disconnected_ringtone", null);
        updateRingtoneSummary(target, value);
        
        boolean isUriMissing = false;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.getString("alert_ringtone", null) == null) {
            isUriMissing = true;
            editor.putString("alert_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }
        if (sharedPreferences.getString("full_charge_ringtone", null) == null) {
            isUriMissing = true;
            editor.putString("full_charge_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }
        if (sharedPreferences.getString("on_connected_ringtone", null) == null) {
            isUriMissing = true;
            editor.putString("on_connected_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }
        if (sharedPreferences.getString("on_disconnected_ringtone", null) == null) {
            isUriMissing = true;
            editor.putString("on_disconnected_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());            
        }        
        // The editor is committed only when at least one key was missing, so later resumes write
        // nothing.
        if (isUriMissing) {
            // The change listener is not registered at either call site yet, so these writes do
            // not reach onSharedPreferenceChanged.
            editor.commit();
        }
        
    }

    /**
     * Chooses start or stop from the service state at call time, shows a toast for the result,
     * then refreshes the service entries with contentChanged set to true.
     */
    void toggleService() {
        int text;
        if (BatteryNotifierService.isServiceRunning(this)) {
            BatteryNotifierService.stop(this);
            text = R.string.service_stopped;
        } else {
            BatteryNotifierService.start(this);
            text = R.string.service_started;
        }
        Toast.makeText(SettingsActivity.this, text, Toast.LENGTH_SHORT).show();
        refreshServiceState(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen must be loaded before updateSummaries and initRingtoneDefaults, because both
        // look preferences up by key and use them mostly without null checks.
        addPreferencesFromResource(R.xml.settings);
        updateSummaries();
        initRingtoneDefaults();
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        serviceOptions = preferenceScreen.findPreference("service_options");
        serviceState = preferenceScreen.findPreference("service_state");
        statusIconOptions = preferenceScreen.findPreference("status_icon_options");

        // Clicking the state preference toggles the service, and returning true marks the click as
        // handled.
        serviceState.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                toggleService();
                return true;
            }
        });
        final Preference about = preferenceScreen.findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// The neutral button opens AppLinks.websiteUri in a viewer, and OK only dismisses
            	// the dialog.
            	AlertDialog aboutDialog = new AlertDialog.Builder(SettingsActivity.this)
                .setMessage(R.string.about_message).setTitle(R.string.about)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.website_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, AppLinks.websiteUri);
                        startActivity(intent);
                    }
                }).create();
            	
            	aboutDialog.show();
            	
                return true;
            }
        });


        statusIconOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(AddonsActivity.newIntent(SettingsActivity.this));
                return true;
            }
        });

        PackageInfo packageInfo;
        try {
            // Looks up this app's own package. If it cannot be found, the activity fails with a
            // RuntimeException instead of showing a summary without a version.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            about.setSummary(getString(R.string.about_summary, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Captured as final so the feedback listener can put the version in the mail subject.
        final String version = packageInfo.versionName;

        preferenceScreen.findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses a fresh lookup with GET_SIGNATURES. If the lookup fails, the error is
                // logged and the body is sent without signature hashes.
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(SettingsActivity.class.getSimpleName(), "", e);
                }
                // The body opens with blank lines and a separator so the user can write above the
                // device details. Those details are device and board, brand, Android release,
                // build display id and one hashCode line per signing certificate.
                StringBuilder builder = new StringBuilder();
                builder.append("\n\n----");
                builder.append("\nDevice: ").append(Build.DEVICE).append(" (\"").append(Build.BOARD).append("\")");
                builder.append("\nBrand: ").append(Build.BRAND);
                builder.append("\nOS: Android ").append(Build.VERSION.RELEASE);
                builder.append("\nBuild: ").append(Build.DISPLAY);
                if (packageInfo != null && packageInfo.signatures != null) {
                    for (Signature signature : packageInfo.signatures) {
                        builder.append("\nHash: ").append(signature.hashCode());
                    }
                }
                builder.append('\n');

                // Sent as plain text to the support addresses through a chooser, so the user picks
                // which app sends it.
                Intent sendIntent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_EMAIL, AppLinks.supportEmails)
                        .putExtra(Intent.EXTRA_SUBJECT, "Battery Notifier Pro BT "+version)
                        .putExtra(Intent.EXTRA_TEXT, builder.toString());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.feedback)));
                return true;
            }
        });

        PreferenceCategory helpCategory = (PreferenceCategory) preferenceScreen.findPreference("helpCategory");
        plusOneButton = (PlusOnePreference) helpCategory.findPreference("plusOneButton");
        // Points the plus-one preference at the app's store listing.
        plusOneButton.setUrl("https://play.google.com/store/apps/details?id=com.talnezo.batterypro");

        preferenceScreen.findPreference("rate_us").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // If no app handles the market URI, the ActivityNotFoundException is caught
                    // and the market_required error dialog is shown instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talnezo.batterypro"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.error).setMessage(R.string.market_required)
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
                return true;
            }
        });


        Preference advancedCategory = preferenceScreen.findPreference("advanced_category");
        // The advanced category is dropped when BatteryUtils finds no charge counter file. The
        // null check covers a layout that lacks the category.
        if (advancedCategory != null && BatteryUtils.findChargeCounterFile() == null) {
            preferenceScreen.removePreference(advancedCategory);
        }

        PreferenceCategory appearanceCategory = (PreferenceCategory) preferenceScreen.findPreference("appearance_category");
        // From Jelly Bean on, the priority list stays and the always-show toggle is removed. On
        // older versions the priority list is removed instead, which is why updateSummaries
        // null-checks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            appearanceCategory.removePreference(appearanceCategory.findPreference("always_show_notification"));
        } else {
            appearanceCategory.removePreference(appearanceCategory.findPreference("notification_priority"));
        }

        // Removed on every version, whichever branch ran above.
        appearanceCategory.removePreference(appearanceCategory.findPreference("show_notification_on_lockscreen"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume so no change callbacks reach a paused activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on each resume so ringtone summaries reflect values picked while paused,
        // because ringtone keys are not handled in onSharedPreferenceChanged.
        initRingtoneDefaults();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Passing false skips onContentChanged during resume, while the titles and summaries are
        // still updated.
        refreshServiceState(false);
        plusOneButton.initialize(null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any listed key triggers a full updateSummaries pass rather than an update of that one
        // preference. Ringtone keys are not in this list and are refreshed in onResume instead.
        if ("alert_interval".equals(key) || "full_charge_alert_interval".equals(key) || "vibro_mode".equals(key) || "sound_mode".equals(key) || "full_charge_vibro_mode".equals(key) || "full_charge_sound_mode".equals(key) || "low_charge_vibro_pattern".equals(key) || "full_charge_vibro_pattern".equals(key) || "on_connected_vibro_mode".equals(key) || "on_connected_sound_mode".equals(key) || "on_connected_vibro_pattern".equals(key) || "on_disconnected_vibro_mode".equals(key) || "on_disconnected_sound_mode".equals(key) || "on_disconnected_vibro_pattern".equals(key) || "status_icon_font".equals(key) || "notification_priority".equals(key)) {
            updateSummaries();
        } else if ("start_at_boot".equals(key)) {
            // Enables or disables the boot receiver to match the toggle, treating an absent value
            // as true.
            BootCompletedReceiver.setBootReceiverEnabled(sharedPreferences.getBoolean("start_at_boot", true), this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected for the visible lifetime and disconnected again in onStop.
        plusOneButton.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        plusOneButton.disconnect();
    }
}
