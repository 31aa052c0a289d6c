/*
 * Shows the preferences screen loaded from the settings XML, checks some edits, and announces each
 * accepted change with an ACTION_SETTINGS_CHANGED broadcast whose "wc" extra names the changed
 * key. FakeGPSService listens for that broadcast and reloads only the named key, so a key it does
 * not read, such as start-on-boot, changes nothing there. The offset and altitude fields are
 * enabled or disabled to follow their checkboxes. The history size is not broadcast; it is written
 * straight to the location database.
 */
package com.garvibex.fakegps.app;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.melbebex.App;
import com.garvibex.fakegps.free.R;

import unnamed.LocationDatabase;
import unnamed.PrefKeys;

/**
 * Simple Settings activity.
 */
public class Settings extends PreferenceActivity {
    public static final String NO_KEY = null;
    /**
     * Default for the show-icon preference when nothing is stored; the service's loadPreferences
     * also reads it as its fallback.
     */
    public static final Boolean DEFAULT_SHOW_ICON = true;

    public static final String ACTION_SETTINGS_CHANGED = App.getContext().getString(R.string.i_sch);

    private CheckBoxPreference trackAltitudePref;
    private CheckBoxPreference offsetToggle;
    private Preference offsetPref;
    private Preference altitudePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        findPreference(PrefKeys.SHOW_ICON).setOnPreferenceChangeListener(changeListener);
        findPreference(PrefKeys.START_ON_BOOT).setOnPreferenceChangeListener(changeListener);
        findPreference(PrefKeys.UPDATE_INTERVAL).setOnPreferenceChangeListener(changeListener);
        findPreference(PrefKeys.USE_NETWORK).setOnPreferenceChangeListener(changeListener);

        offsetToggle = (CheckBoxPreference)findPreference(PrefKeys.OFFSET_ENABLED);
        offsetToggle.setOnPreferenceChangeListener(changeListener);
        offsetPref = findPreference(PrefKeys.OFFSET);
        offsetPref.setOnPreferenceChangeListener(changeListener);
        // Sets the starting enabled state from the stored toggle; changeListener keeps it in step
        // after that.
        offsetPref.setEnabled(offsetToggle.isChecked());

        trackAltitudePref = (CheckBoxPreference)findPreference(PrefKeys.TRACK_ALTITUDE);
        trackAltitudePref.setOnPreferenceChangeListener(changeListener);
        altitudePref = findPreference(PrefKeys.ALTITUDE);
        altitudePref.setOnPreferenceChangeListener(changeListener);
        // The manual altitude can be edited only while tracking is off, because with tracking on
        // the service replaces altitude with fetched elevation.
        altitudePref.setEnabled(!trackAltitudePref.isChecked());

        // Zero, values above 200 and non-numbers show a toast and return false, so the old value
        // stays stored. For example, "250" is rejected, while "50" is accepted and passed to
        // setHistoryLimit.
        findPreference(PrefKeys.HISTORY_SIZE) .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    int intval = Integer.valueOf(newValue.toString());
                    if (intval == 0 || intval > 200) throw new Exception();
                    // Opens its own database helper, applies the limit, and then closes the
                    // database.
                    SQLiteDatabase db = new LocationDatabase(Settings.this).getWritableDatabase();
                    LocationDatabase.setHistoryLimit(db, intval);
                    db.close();
                    return true;
                } catch (Exception e) {
                    Toast.makeText(Settings.this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
        // The service calls Float.parseFloat on this value without a try block, so this check
        // keeps non-numbers and empty text away from it. For example, "0.0" parses to 0 and is
        // rejected, and "2.5" is broadcast under its own key.
        findPreference(PrefKeys.SPEED_MULTIPLIER).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    if (Float.parseFloat(newValue.toString()) == 0f) throw new Exception();
                    sendBroadcast(new Intent(ACTION_SETTINGS_CHANGED).putExtra("wc", preference.getKey()));
                    return true;
                } catch (Exception e) {
                    Toast.makeText(Settings.this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
    }

    /**
     * Shared by most preferences: it adjusts dependent fields, may veto the change, and otherwise
     * broadcasts the key so the service reloads it.
     */
    Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if(PrefKeys.OFFSET_ENABLED.equals(key)) {
                // newValue is the checkbox state that is about to be saved, so the field follows
                // the new state and not the stored one.
                offsetPref.setEnabled((Boolean)newValue);
            } else if (PrefKeys.TRACK_ALTITUDE.equals(key)) {
                boolean enabled = (Boolean)newValue;
                altitudePref.setEnabled(!enabled);
                if (!enabled) {
                    // Turning tracking off broadcasts the ALTITUDE key, so the service reloads the
                    // manual altitude and the tracking flag.
                    sendBroadcast(new Intent(ACTION_SETTINGS_CHANGED).putExtra("wc", PrefKeys.ALTITUDE));
                    // Returns early because the ALTITUDE broadcast already makes the service
                    // reload the tracking flag. Turning tracking on falls through and broadcasts
                    // TRACK_ALTITUDE instead.
                    return true;
                }
            } else if (PrefKeys.SHOW_ICON.equals(key)) {
                // The service lowers the notification priority to hide the icon only on API 17 and
                // up, so older versions refuse the change and keep the stored value.
                if (Build.VERSION.SDK_INT < 17) {
                    Toast.makeText(Settings.this, R.string.err_hide_icon_not_supported, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // Restricted to the app's own package, so only its receivers get the key.
            sendBroadcast(new Intent(ACTION_SETTINGS_CHANGED).setPackage("com.garvibex.fakegps.app") .putExtra("wc", key));
            return true;
        }
    };
}
