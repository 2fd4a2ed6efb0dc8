/*
 * Robolectric tests of SettingsActivity, the preference screen of the battery notifier. They check
 * the default summaries and the stored quiet hours on first open. They cover the start and stop
 * toggle of BatteryNotifierService, and how the mode lists change summaries and enabled states.
 * One test sees a checkbox change reach a running notifier's title, and others follow the rows
 * that open dialogs, mail, the market, the website or AddonsActivity. click() performs a
 * preference click and then idles, so work posted by the click is done before the assertions run.
 */
package com.talnezo.batterypro.ui;

import static com.talnezo.batterypro.AndroidHost.prefs;
import static com.talnezo.batterypro.AndroidHost.sendBattery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.talnezo.batterypro.AndroidHost;
import com.talnezo.batterypro.BatteryNotifierService;
import com.talnezo.batterypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        AndroidHost.newDevice();
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    private Preference click(String key) {
        Preference preference = activity.findPreference(key);
        preference.performClick(activity.getPreferenceScreen());
        AndroidHost.idle();
        return preference;
    }

    /**
     * Each call takes one started intent off Robolectric's queue, so the calls must come in the
     * order the activity started the intents.
     */
    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithSummariesAndTogglesTheNotifier() {
        open();
        assertEquals("Repeat every 10 minutes", activity.findPreference("alert_interval").getSummary());
        assertEquals("Never repeat", activity.findPreference("full_charge_alert_interval").getSummary());
        assertEquals("Normal", activity.findPreference("low_charge_vibro_pattern").getSummary());
        assertEquals("As the phone's settings", activity.findPreference("sound_mode").getSummary());
        assertEquals("Default notification sound", activity.findPreference("alert_ringtone").getSummary());
        assertEquals("15%", activity.findPreference("low_battery_level").getSummary());
        assertNotEquals("Not set", activity.findPreference("quiet_hours_start").getSummary());
        // Opening the screen stores quiet hours as milliseconds since midnight: 22 * 3600000 is
        // 22:00 and 7 * 3600000 is 07:00.
        assertEquals(22 * 3600000, prefs().getInt("quiet_hours_start", 0));
        assertEquals(7 * 3600000, prefs().getInt("quiet_hours_end", 0));
        assertNull("no charge counter file here", activity.findPreference("advanced_category"));
        assertEquals("The notifier is stopped", activity.findPreference("service_state").getSummary());

        click("service_state");
        assertEquals("Battery notifier started", ShadowToast.getTextOfLatestToast());
        // The toast appears at once, but the service only runs when runStartedService is called.
        // Pausing and resuming afterwards makes the screen read the state again, so
        // service_options can report it running.
        AndroidHost.runStartedService();
        controller.pause().resume();
        assertEquals("The notifier is running", activity.findPreference("service_options").getSummary());

        click("service_state");
        assertEquals("Battery notifier stopped", ShadowToast.getTextOfLatestToast());
        // Stopping is checked both as a stop request for the notifier class and as service_started
        // written as false; the default true passed to getBoolean makes a missing key fail the
        // test.
        assertEquals(BatteryNotifierService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("service_started", true));
    }

    @Test
    public void modeChangeUpdatesSummaryAndDisablesItsPicker() {
        open();
        ((ListPreference) activity.findPreference("vibro_mode")).setValue("2");
        ((ListPreference) activity.findPreference("sound_mode")).setValue("1");
        // The vibro_mode value "2" shows as "Never" and turns off the vibration pattern picker,
        // while the sound_mode value "1" shows as "Always" and leaves the ringtone picker enabled.
        assertEquals("Never", activity.findPreference("vibro_mode").getSummary());
        assertFalse(activity.findPreference("low_charge_vibro_pattern").isEnabled());
        assertEquals("Always", activity.findPreference("sound_mode").getSummary());
        assertTrue(activity.findPreference("alert_ringtone").isEnabled());
    }

    @Test
    public void liveChangeReachesTheRunningNotifier() {
        // The notifier runs with a 75% discharging reading before the screen opens, so turning on
        // show_temperature can be seen in the notification title, which then adds the temperature.
        AndroidHost.startNotifier();
        sendBattery(75, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        open();
        CheckBoxPreference temperature = (CheckBoxPreference) click("show_temperature");
        assertTrue(temperature.isChecked());
        assertEquals("Battery level: 75% (25.0 °C)", AndroidHost.title());
    }

    @Test
    public void aboutFeedbackAndRateUs() {
        open();
        click("about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.about_message), shadowOf(about).getMessage());
        // The about dialog's neutral button opens the website; idle() lets the click's work run
        // before the intent is read.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AndroidHost.idle();
        assertEquals("http://battery.example", nextStartedActivity().getData().toString());

        click("feedback");
        // Feedback is started through a chooser, so the ACTION_SEND intent is the EXTRA_INTENT of
        // the started intent, as Intent.createChooser builds it.
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@batterypro.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click("rate_us");
        assertEquals("market://details?id=com.talnezo.batterypro", nextStartedActivity().getData().toString());
        // After checkActivities(true) the market intent cannot be resolved, so the second rate_us
        // click shows the market_required dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("rate_us");
        assertEquals(activity.getString(R.string.market_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void faqShowsTheFaqAndItsNegativeButtonOpensTheWebsite() {
        open();
        DialogPreference faq = (DialogPreference) click("faq");
        // DialogPreference keeps its dialog only while the dialog is showing, so getDialog() is
        // read after click() has opened it.
        TextView content = (TextView) faq.getDialog().findViewById(R.id.faq_content);
        assertTrue(content.getText().toString().contains("How do I change the icons?"));
        ((AlertDialog) faq.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AndroidHost.idle();
        assertEquals("http://battery.example", nextStartedActivity().getData().toString());
    }

    @Test
    public void plusOneRowShowsThroughTheActivityLifecycle() {
        open();
        assertEquals(R.layout.plus_one_preference, activity.findPreference("plusOneButton").getLayoutResource());
        // No assertion follows, so this part fails only if the pause, stop or destroy callbacks of
        // the activity or the +1 row throw.
        controller.pause().stop().destroy();
    }

    @Test
    public void iconSetsRowOpensTheIconSets() {
        open();
        click("status_icon_options");
        // The icon sets row starts AddonsActivity by its explicit component.
        assertEquals(AddonsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
