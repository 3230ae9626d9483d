package com.alrera.draw;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Settings screen: one switch per preference the app reads, written straight to the default
 * preferences. Dark mode sets the night mode both ways, so the open screens are recreated in the
 * chosen theme; the other values are applied by Properties.updateProperties when the home screen
 * resumes.
 */
public class SettingsActivity extends AppCompatActivity {
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("dark_mode", false)) {
            setTheme(R.style.AppBaseThemeDark);
        } else {
            setTheme(R.style.AppBaseTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The defaults match the ones Properties reads with.
        bindSwitch(R.id.settings_dark_mode, "dark_mode", false);
        bindSwitch(R.id.settings_sound_effects, "sound_effects", true);
        bindSwitch(R.id.settings_animate_drawing, "animate_drawing", false);
        bindSwitch(R.id.settings_not_new_post, "not_new_post", true);
        bindSwitch(R.id.settings_not_new_comment, "not_new_comment", true);
        bindSwitch(R.id.settings_not_on_wifi, "not_on_wifi", false);
    }

    private void bindSwitch(int id, final String key, boolean defaultValue) {
        SwitchCompat switchView = findViewById(id);
        switchView.setChecked(prefs.getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
                if (key.equals("dark_mode")) {
                    AppCompatDelegate.setDefaultNightMode(isChecked
                            ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
        });
    }
}
