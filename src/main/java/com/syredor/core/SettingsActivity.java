/*
 * Builds the app's settings screen from an XML preference resource stored in the "settings"
 * preferences file, and keeps the summary text of the sound, notification action and info entries
 * in step with their values. onCreate sets up a toolbar whose back icon closes the screen and
 * reads the Crosswalk runtime version. It then fills the initial summaries and installs listeners:
 * change listeners refresh a summary from the incoming value, and click listeners open other
 * activities. The LED colour entry opens a colour picker dialog with id 1, whose result comes back
 * through onColorSelected and is written to that preference.
 */
package com.syredor.core;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;
import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment.ColorPickerDialogListener;
import afzkl.development.colorpickerview.preference.ColorPreference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import org.xwalk.core.XWalkView;

public class SettingsActivity extends PreferenceActivity implements ColorPickerDialogListener
{
	private static final String TAG = "SyreDorSettingsActivity";

	/**
	 * Set in onCreate before updateVersionPreferenceSummary runs, because that method shows it on
	 * the browser entry.
	 */
	private String xwalkVersion;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView (R.layout.settings);

		Toolbar actionBar = (Toolbar) findViewById(R.id.actionbar);
		actionBar.setTitle("Settings");
		actionBar.setTitleTextColor(0xFFFFFFFF);
		actionBar.setNavigationIcon(
			getResources().getDrawable(R.drawable.ic_action_previous_item)
		);
		actionBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The view is created only to ask the embedded runtime for its version string.
		XWalkView xwalkView = new XWalkView(this, this);
		xwalkVersion = xwalkView.getXWalkVersion();

		PreferenceManager prefManager = getPreferenceManager();
		// Must come before addPreferencesFromResource so the inflated preferences use the
		// "settings" file; the summary helpers read through pref.getSharedPreferences and so see
		// that same file.
		prefManager.setSharedPreferencesName("settings");
		addPreferencesFromResource (R.xml.settings);

		updateSoundPreferenceSummary();
		updateNotifActionPreferenceSummary("notification_action_1");
		updateNotifActionPreferenceSummary("notification_action_2");
		updateNotifActionPreferenceSummary("notification_action_3");
		updateVersionPreferenceSummary();

		Preference notifSoundPref = findPreference ("notification_sound");
		notifSoundPref.setOnPreferenceChangeListener (new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				// A change listener runs before the new value is stored, so the summary is built
				// from newValue rather than read back; returning true lets the change be saved.
				updateSoundPreferenceSummary ((String) newValue);
				return true;
			}
		});

		Preference notifActionPref1 = findPreference ("notification_action_1");
		notifActionPref1.setOnPreferenceChangeListener (new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				updateNotifActionPreferenceSummary ("notification_action_1", (String) newValue);
				return true;
			}
		});

		Preference notifActionPref2 = findPreference ("notification_action_2");
		notifActionPref2.setOnPreferenceChangeListener (new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				updateNotifActionPreferenceSummary ("notification_action_2", (String) newValue);
				return true;
			}
		});

		Preference notifActionPref3 = findPreference ("notification_action_3");
		notifActionPref3.setOnPreferenceChangeListener (new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange (Preference pref, Object newValue)
			{
				updateNotifActionPreferenceSummary ("notification_action_3", (String) newValue);
				return true;
			}
		});

		final Activity activity = this;
		Preference aboutPref = findPreference ("about");
		aboutPref.setOnPreferenceClickListener (new OnPreferenceClickListener()
		{
			public boolean onPreferenceClick (Preference pref)
			{
				activity.startActivity (new Intent (activity, AboutActivity.class));
				return true;
			}
		});

		Preference advancedPref = findPreference ("advanced");
		advancedPref.setOnPreferenceClickListener (new OnPreferenceClickListener()
		{
			public boolean onPreferenceClick (Preference pref)
			{
				activity.startActivity (new Intent (activity, AdvancedSettingsActivity.class));
				return true;
			}
		});

		ColorPreference ledColourPref = (ColorPreference) findPreference ("notification_led_colour");
		ledColourPref.setOnShowDialogListener (new ColorPreference.OnShowDialogListener()
		{
			public void onShowColorPickerDialog (String key, int currentColor)
			{
				ColorPickerDialogFragment d = ColorPickerDialogFragment.newInstance(
					1, "LED Colour",
					null,
					currentColor, false
				);

				// The chosen colour is not returned here but through this activity's
				// onColorSelected, matched by the dialog id 1 given above.
				d.show (getFragmentManager(), "dialog");
			}
		});
	}

	private void updateNotifActionPreferenceSummary (String prefKey)
	{
		Preference pref = findPreference (prefKey);
		SharedPreferences sharedPrefs = pref.getSharedPreferences();
		// An entry with nothing stored yet reads as the empty string.
		String value = sharedPrefs.getString (pref.getKey(), "");
		updateNotifActionPreferenceSummary (prefKey, value);
	}

	private void updateNotifActionPreferenceSummary (String prefKey, String value)
	{
		ListPreference pref = (ListPreference) findPreference (prefKey);
		// The value must be one of the list's entry values; its index picks the matching display
		// entry, e.g. a value at index 2 shows entries[2] as the summary.
		pref.setSummary (pref.getEntries()[pref.findIndexOfValue(value)]);
	}

	private void updateSoundPreferenceSummary()
	{
		Preference pref = findPreference ("notification_sound");
		SharedPreferences sharedPrefs = pref.getSharedPreferences();
		String value = sharedPrefs.getString (pref.getKey(), "");
		updateSoundPreferenceSummary (value);
	}

	private void updateSoundPreferenceSummary (String value)
	{
		Preference pref = findPreference ("notification_sound");
		// An empty value, which is also the default when nothing is stored, is shown as "Silent".
		if (value.length() == 0)
		{
			pref.setSummary ("Silent");
			return;
		}

		Uri uri = Uri.parse (value);
		Ringtone ringtone = RingtoneManager.getRingtone (this, uri);
		// When no ringtone can be resolved from the URI, the summary is left as it was.
		if (ringtone != null)
		{
			pref.setSummary (ringtone.getTitle (this));
		}
	}

	private void updateVersionPreferenceSummary()
	{
		String appVersion;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo (getPackageName(), 0);
			appVersion = pInfo.versionName;
		}
		catch (Exception ex)
		{
			Log.e (TAG, "couldn't get package version: " + Log.getStackTraceString(ex));
			// With no version name available the entry reads "SyreDor 0".
			appVersion = "0";
		}

		Preference versionPref = findPreference ("version");
		versionPref.setSummary ("SyreDor " + appVersion);

		Preference browserPref = findPreference ("browser");
		browserPref.setSummary ("Crosswalk " + xwalkVersion);

		// This is a separate preferences file from "settings", so the push type is not one of the
		// screen's own editable values.
		SharedPreferences notifServicePrefs = getSharedPreferences (
			"notificationService",
			Context.MODE_PRIVATE
		);

		String pushServiceType = notifServicePrefs.getString ("pushServiceType", "");

		Preference pushPref = findPreference ("push");
		Log.i (TAG, "pushServiceType: " + pushServiceType);
		// Any value not matched here, including the empty default, shows "Unknown".
		if (pushServiceType.equals ("android"))
		{
			pushPref.setSummary ("Google Cloud Messaging (GCM)");
		}
		else if (pushServiceType.equals ("amazon"))
		{
			pushPref.setSummary ("Amazon Device Messaging (ADM)");
		}
		else if (pushServiceType.equals ("pushy"))
		{
			pushPref.setSummary ("Pushy");
		}
		else
		{
			pushPref.setSummary ("Unknown");
		}
	}

	public void onColorSelected (int dialogId, int color)
	{
		// Only id 1, the LED colour dialog opened in onCreate, is handled; other ids are ignored.
		switch (dialogId)
		{
			case 1:
				((ColorPreference) findPreference ("notification_led_colour")).saveValue (color);
				break;
		}
	}

	/**
	 * Closing the picker without choosing leaves the stored colour unchanged.
	 */
	public void onDialogDismissed (int dialogId)
	{
	}
}
