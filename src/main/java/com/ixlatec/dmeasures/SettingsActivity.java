/*
 * Loads the preferences from XML and wires three of them. The export folder's current value is
 * shown through FolderPreference. A picked path arrives in onActivityResult together with its
 * preference key, and is stored under that key and shown. A click on the selection colour opens
 * ColorPickerDialog, and colorChanged stores the chosen colour.
 */
package com.ixlatec.dmeasures;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixlatec.dmeasures.color.ColorPickerDialog;
import com.ixlatec.dmeasures.color.OnColorChangedListener;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.util.FileUtil;

/**
 * The settings screen: the preferences the app reads, the export folder through FolderPreference
 * and the selection colour through ColorPickerDialog, stored as the int "selection_color".
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener, OnColorChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		((FolderPreference) findPreference("export_folder")).setResultFolder(getPreferenceManager().getSharedPreferences()
				.getString("export_folder", FileUtil.getDefaultSaveFolder().getAbsolutePath()));
		findPreference("selection_color").setOnPreferenceClickListener(this);
		findPreference("prof_annotations").setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FolderPreference.PICK_FOLDER_RESULT && resultCode == RESULT_OK) {
			// The key travels with the pick, so the result knows which preference it belongs to.
			// The path is committed under that key before the preference is refreshed.
			String key = data.getStringExtra(FolderPreference.EXTRA_PREF_KEY);
			String path = data.getStringExtra("RESULT_PATH");
			getPreferenceManager().getSharedPreferences().edit().putString(key, path).commit();
			((FolderPreference) findPreference(key)).setResultFolder(path);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Starts from DrawingView.DEFAULT_SELECTION_COLOR when no colour has been stored yet.
		int color = getPreferenceManager().getSharedPreferences().getInt("selection_color", DrawingView.DEFAULT_SELECTION_COLOR);
		new ColorPickerDialog(this, this, color).show();
		return true;
	}

	@Override
	public void colorChanged(int viewId, int color, boolean shifted) {
		// The colour is stored on every call, including those made while shifted is true.
		getPreferenceManager().getSharedPreferences().edit().putInt("selection_color", color).commit();
	}

	/**
	 * MeasureFactory keeps "prof_annotations" once read: a change is handed on to it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MeasureFactory.useProfessionalAnnotations((Boolean) newValue);
		// Returning true lets the preference store the new value as well.
		return true;
	}
}
