/*
 * Shows a settings screen for one add-on, built from a fixed preference resource and trimmed to
 * fit the add-on. Callers build the launch intent with createIntent or createIntentFromInfo, which
 * carry the add-on id, a metadata string and a bundle of string properties. In onCreate, flags in
 * the metadata enable or remove preferences. Properties naming icon XML files inside the add-on's
 * package fill two icon list preferences, and each preference is removed when no icons come out.
 */
package com.talnezo.batterypro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.talnezo.addon.data.AddonItem;
import com.talnezo.addon.data.IconItem;
import com.talnezo.batterypro.AddonId;
import com.talnezo.batterypro.BatteryUtils;
import com.talnezo.batterypro.R;
import com.seldalor.preference.IconListPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class AddonOptionsActivity extends PreferenceActivity {

	private static final String logTag = BatteryUtils.getSimpleClassName(AddonOptionsActivity.class);


	/**
	 * Must match the whole path, so "res/xml/charged_icons.xml" yields "charged_icons" while a
	 * path with another folder or extension yields nothing.
	 */
	private static final Pattern xmlPathPattern = Pattern.compile("res/xml/(.*)\\.xml");


	/**
	 * Copies every property into the bundle as a string. A null or empty map gives an empty
	 * bundle, and the "metadata" property also goes into its own extra.
	 */
	public static Intent createIntentFromInfo(Context context, AddonItem addonItem) {
		final Bundle properties = new Bundle();
		final Map<String, String> propertiesMap = addonItem.getProperties();
		if (propertiesMap != null && propertiesMap.size() > 0) {
			for (Map.Entry<String, String> e : propertiesMap.entrySet()) {
				properties.putString(e.getKey(), e.getValue());
			}
		}
		return createIntent(context, AddonId.fromInfo(addonItem), addonItem.getProperty("metadata"))
				.putExtra("properties", properties);
	}

	/**
	 * The add-on id is stored as a Parcelable extra, which onCreate reads back with
	 * getParcelableExtra.
	 */
	public static Intent createIntent(Context context, AddonId addonId, String metadata) {
		return new Intent(context, AddonOptionsActivity.class)
				.putExtra("addonId", addonId)
				.putExtra("metadata", metadata);
	}


	/**
	 * A null or empty path leaves the list empty. When useLevelSpecific is set, a "Default" entry
	 * goes first, ahead of the add-on's own icons.
	 */
	private void populatePreference(AddonId addonId, String key, String iconsXmlPath, boolean useLevelSpecific) {
		final PreferenceScreen screen = getPreferenceScreen();
		final IconListPreference preference = (IconListPreference)screen.findPreference(key);

		final List<IconItem> iconItems = new ArrayList<IconItem>();
		if (BatteryUtils.isNotEmpty(iconsXmlPath)) {
			if (useLevelSpecific) {
				iconItems.add(new IconItem("default", "Default", 0, false));
			}
			final Matcher matcher = xmlPathPattern.matcher(iconsXmlPath);
			if (matcher.matches()) {
				final String xmlName = matcher.group(1);

				try {
					final String packageName = addonId.getPackageName();
					// Loads the XML from the add-on's own package through a package context, since
					// the icon list lives in that package's resources.
					final Resources addonResources = createPackageContext(packageName, 0).getResources();

					final int xmlId = addonResources.getIdentifier(xmlName, "xml", packageName);
					IconItem.parseIconItems(addonResources, addonResources.getXml(xmlId), iconItems);
					preference.setOptions(iconItems);
				} catch (PackageManager.NameNotFoundException e) {
					Log.w(logTag, e);
				} catch (XmlPullParserException e) {
					Log.w(logTag, e);
				}
			}
		}
		// Removes the preference when no items were collected, so the screen never shows an empty
		// icon list.
		if (BatteryUtils.isNullOrEmpty(iconItems)) {
			screen.removePreference(preference);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because every findPreference call below looks up preferences from this
		// resource.
		addPreferencesFromResource(R.xml.default_addon_settings);

		final Intent intent = getIntent();
		final AddonId addonId = intent.getParcelableExtra("addonId");
		final Bundle properties = intent.getBundleExtra("properties");
		String metadata = intent.getStringExtra("metadata");
		// Treating a missing metadata extra as empty lets the contains checks below run without a
		// null check, and both features then count as off.
		if (metadata == null) {
			metadata = "";
		}

		// This flag enables the three level preferences and also adds the "Default" entry to the
		// charging icon list below.
		final boolean useLevelSpecific = (metadata.contains("use-color-level-options"));

		final PreferenceScreen screen = getPreferenceScreen();
		screen.findPreference("blue_icon_level").setEnabled(useLevelSpecific);
		screen.findPreference("orange_icon_level").setEnabled(useLevelSpecific);
		screen.findPreference("red_icon_level").setEnabled(useLevelSpecific);

		if (!metadata.contains("use-smile-charge-options")) {
			screen.removePreference(screen.findPreference("show_charge_icon"));
			screen.removePreference(screen.findPreference("show_smiley_charged_icon"));
		}

		// A missing properties bundle or key yields null, which populatePreference turns into
		// removing that preference.
		final String chargedIconsPath = (properties != null? properties.getString("chargedIcons"): null);
		populatePreference(addonId, "charged_icon_look", chargedIconsPath, false);

		final String chargingIconsPath = (properties != null? properties.getString("chargingIcons"): null);
		populatePreference(addonId, "charging_icon_look", chargingIconsPath, true);
	}

}
