/*
 * Edits the "advanced_settings" preferences, the file APIService reads "base_url" from. Of the
 * entries inflated from the XML, four are removed from the screen, which leaves the backend list.
 * The backend's label is shown as its summary. Choosing a different backend asks for a restart,
 * then schedules MainActivity to launch one second later and ends the process.
 */
package com.syredor.core;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

public class AdvancedSettingsActivity extends PreferenceActivity {
    private static final String TAG = "SyreDorAdvancedSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        final Toolbar actionBar = (Toolbar) findViewById(R.id.actionbar);
        actionBar.setTitle("Advanced settings");
        actionBar.setTitleTextColor(Color.WHITE);
        // The back arrow only finishes this activity; settings are already saved as they change.
        actionBar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_previous_item));
        actionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Inside the anonymous listeners below, this means the listener, so this reference reaches
        // the activity.
        final AdvancedSettingsActivity thisActivity = this;

        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // "advanced_settings" instead of the default file.
        getPreferenceManager().setSharedPreferencesName("advanced_settings");
        addPreferencesFromResource(R.xml.advanced_settings);
        // The file also holds the newer app's entries, which only its AdvancedSettingsFragment fills.
        for (String newerKey : new String[] { "backend", "logging", "send_logs", "x_ray_enabled" }) {
            getPreferenceScreen().removePreference(findPreference(newerKey));
        }
        // Sets the label from the stored value once on open; the change listener keeps it current
        // afterwards.
        updateBackendPreferenceSummary();

        findPreference("base_url").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                ListPreference lp = (ListPreference) preference;
                CharSequence[] entries = lp.getEntries();
                // The summary shows the readable entry at the same index as the chosen value, e.g.
                // value index 1 gives entries[1].
                int idx = lp.findIndexOfValue((String) newValue);
                preference.setSummary(entries[idx]);

                final SharedPreferences sharedPref = preference.getSharedPreferences();
                // The listener runs before the new value is saved, so this still reads the
                // previous URL.
                final String oldBaseUrl = sharedPref.getString("base_url", "");

                // Choosing the backend that is already set shows no dialog.
                if (!oldBaseUrl.equals((String) newValue)) {
                    Log.i(TAG, "base_url changed to " + (String) newValue + ", preparing for restart");

                    new AlertDialog.Builder(thisActivity)
                            .setTitle("Restart required")
                            .setMessage("The app needs to restart to apply this setting.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "scheduling restart");

                                    Intent restartIntent = new Intent(thisActivity, MainActivity.class);
                                    restartIntent.setAction("android.intent.action.MAIN");
                                    // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier
                                    // pending restart intent for the same target.
                                    PendingIntent intent = PendingIntent.getActivity(thisActivity, 1, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    AlarmManager manager = (AlarmManager) thisActivity.getSystemService(thisActivity.ALARM_SERVICE);
                                    // RTC fires on wall-clock time, here current millis plus 1000,
                                    // so one second after the process exits.
                                    manager.set(AlarmManager.RTC, System.currentTimeMillis()+1000, intent);

                                    Log.i(TAG, "shutting down");
                                    // The OK click comes after this listener has returned true, so
                                    // the new base_url is saved before the process dies and the
                                    // restarted app reads it from the start.
                                    System.exit(0);
                                }
                            })
                            .setIcon(R.drawable.ic_launcher)
                            .show();
                }

                // Returning true accepts every selection and lets the preference save it.
                return true;
            }
        });
    }

    private void updateBackendPreferenceSummary() {
        ListPreference backendPref = (ListPreference) findPreference("base_url");
        // getEntry gives the label for the currently stored value.
        backendPref.setSummary(backendPref.getEntry());
    }
}
