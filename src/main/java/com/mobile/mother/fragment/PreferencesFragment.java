/*
 * Shows the preference screen and starts or stops the refresh service whenever the auto-refresh
 * switch is changed.
 */
package com.mobile.mother.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.mother.R;
import com.mobile.mother.service.RefreshService;
import com.mobile.mother.utils.PrefUtils;

public class PreferencesFragment extends PreferenceFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		addPreferencesFromResource(R.layout.activity_preferences);

		Preference preference = findPreference("refresh.enabled");
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the value about to be stored; returning true below lets the change
				// be saved.
				if (Boolean.TRUE.equals(newValue)) {
					getActivity().startService(
							new Intent(getActivity(), RefreshService.class));
				} else {
					// Turning refresh off also resets the stored last scheduled refresh time to 0
					// before the service is stopped.
					PrefUtils.putLong("lastscheduledrefresh", 0L);
					getActivity().stopService(
							new Intent(getActivity(), RefreshService.class));
				}
				return true;
			}
		});
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
