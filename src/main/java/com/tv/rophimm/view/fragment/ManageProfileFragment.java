/*
 * Shows a profile screen with three text tabs whose content is a child fragment swapped into the
 * container view. The starting tab comes from the "tab" argument read in onCreate. onViewCreated
 * then tints the background by the stored premium flag, wires the back button and the tab clicks,
 * and calls switchTab once to show that tab. switchTab is the single path for every tab change: it
 * records the tab, recolors the three labels and replaces the child fragment.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.view.RoBackButton;

public class ManageProfileFragment extends Fragment {
    private TextView textFavorite, textPlaylist, textAccount;
    /**
     * Holds "FAVORITE", "PLAYLIST" or "ACCOUNT" once set by clicks; onCreate overwrites it from
     * the arguments, defaulting to "FAVORITE" when the key is absent.
     */
    private String currentTab = "FAVORITE";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentTab = getArguments().getString("tab", "FAVORITE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sharedPref = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        boolean isPremium = sharedPref.getBoolean("user_is_premium", false);
        // Premium users ("user_is_premium" true in the "auth" preferences) get the Rox background
        // color and everyone else the plain one; a missing flag counts as false.
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), isPremium ? R.color.colorBackgroundRox : R.color.colorBackground));

        // 1. Ánh xạ View
        RoBackButton buttonBack = view.findViewById(R.id.buttonBack);
        textFavorite = view.findViewById(R.id.textFavorite);
        textPlaylist = view.findViewById(R.id.textPlaylist);
        textAccount = view.findViewById(R.id.textAccount);

        // 2. Sự kiện
        if (buttonBack != null) {
            buttonBack.setOnClickListener(v -> Navigation.findNavController(v).popBackStack());
        }

        // Sự kiện Click cho 3 Tab
        textFavorite.setOnClickListener(v -> switchTab("FAVORITE"));
        textPlaylist.setOnClickListener(v -> switchTab("PLAYLIST"));
        textAccount.setOnClickListener(v -> switchTab("ACCOUNT"));

        // 3. Load Tab mặc định
        switchTab(currentTab);
    }

    /**
     * Any value other than "ACCOUNT" or "PLAYLIST" loads FavoriteFragment, but only an exact
     * "FAVORITE" lights that label. So an unknown tab such as "XYZ" shows favorites with all three
     * labels dimmed.
     */
    private void switchTab(String tabName) {
        currentTab = tabName;

        // Reset màu Text (Mờ đi)
        int colorInactive = ContextCompat.getColor(requireContext(), R.color.colorWhite15);
        int colorActive = ContextCompat.getColor(requireContext(), R.color.colorWhite);

        textFavorite.setTextColor("FAVORITE".equals(tabName) ? colorActive : colorInactive);
        textPlaylist.setTextColor("PLAYLIST".equals(tabName) ? colorActive : colorInactive);
        textAccount.setTextColor("ACCOUNT".equals(tabName) ? colorActive : colorInactive);

        // Load Fragment con vào container
        Fragment fragment;
        if ("ACCOUNT".equals(tabName)) {
            fragment = new AccountFragment();
        } else if ("PLAYLIST".equals(tabName)) {
            fragment = new PlaylistFragment();
        } else {
            fragment = new FavoriteFragment();
        }

        // replace keeps a single tab fragment in the container, and each call builds a new
        // fragment even when the same tab is clicked again.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
