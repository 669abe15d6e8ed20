/*
 * Inflates the static introduction page shown inside the settings container; it holds no state or
 * logic beyond its layout.
 */
package com.tv.rophimm.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tv.rophimm.R;

public class SettingsIntroduceFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_introduce, container, false);
    }
}
