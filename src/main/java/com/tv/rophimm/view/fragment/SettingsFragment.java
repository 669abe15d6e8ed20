/*
 * Shows a settings screen with a side menu of buttons and a container holding one of three child
 * fragments, chosen through the Tab enum. onViewCreated tints the background by the premium flag
 * and loads the subtitle tab. It then wires the buttons to onClick and gives the first menu button
 * focus for remote navigation. onClick maps each button to a tab switch, a back navigation or
 * finishing the activity.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Starts as null so the first switchTab call always loads a fragment; after that it names the
     * tab currently in the container.
     */
    private Tab currentTab = null;

    public enum Tab {
        SUBTITLE, UPDATE, INTRODUCE
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sharedPref = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        boolean isPremium = sharedPref.getBoolean("user_is_premium", false);

        // 2. Đổi màu nền theo loại User
        if (isPremium) {
            view.setBackgroundResource(R.color.colorBackgroundRox);
        } else {
            view.setBackgroundResource(R.color.colorBackground);
        }

        // Load tab mặc định
        switchTab(Tab.SUBTITLE);

        // Ánh xạ Button
        View btnPresentation = view.findViewById(R.id.buttonPresentation); // Tab Phụ đề
        View btnUpdate = view.findViewById(R.id.buttonUpdate);             // Tab Cập nhật
        View btnIntroduce = view.findViewById(R.id.buttonIntroduce);       // Tab Giới thiệu
        View btnExitApp = view.findViewById(R.id.buttonExitApp);           // Thoát App
        View btnBack = view.findViewById(R.id.buttonBack);                 // Nút Back

        // Gán sự kiện
        if (btnPresentation != null) btnPresentation.setOnClickListener(this);
        if (btnUpdate != null) btnUpdate.setOnClickListener(this);
        if (btnIntroduce != null) btnIntroduce.setOnClickListener(this);
        if (btnExitApp != null) btnExitApp.setOnClickListener(this);
        if (btnBack != null) btnBack.setOnClickListener(this);

        // Focus vào tab đầu tiên cho người dùng TV
        if (btnPresentation != null) {
            // Posting delays the focus request until the view has been attached to the window.
            btnPresentation.post(btnPresentation::requestFocus);
        }
    }

    // --- LOGIC TAB ---
    private void switchTab(Tab target) {
        // Clicking the tab already shown does nothing, so its child fragment and that fragment's
        // state are not rebuilt.
        if (currentTab == target) return;
        currentTab = target;

        Fragment fragment = null;
        if (target == Tab.SUBTITLE) {
            fragment = new SubtitleSettingsFragment();
        } else if (target == Tab.UPDATE) {
            fragment = new SettingsUpdateFragment();
        } else if (target == Tab.INTRODUCE) {
            fragment = new SettingsIntroduceFragment();
        }

        // fragment stays null only when target is null, and then nothing is committed.
        if (fragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Exit finishes the hosting activity, while buttonBack only pops the navigation back
        // stack.
        if (id == R.id.buttonExitApp) {
            // Thoát ứng dụng hoàn toàn
            if (getActivity() != null) getActivity().finish();
        }
        else if (id == R.id.buttonBack) {
            if (getView() != null) Navigation.findNavController(getView()).popBackStack();
        }
        else if (id == R.id.buttonPresentation) {
            switchTab(Tab.SUBTITLE);
        }
        else if (id == R.id.buttonIntroduce) {
            switchTab(Tab.INTRODUCE);
        }
        else if (id == R.id.buttonUpdate) {
            switchTab(Tab.UPDATE);
        }
    }
}
