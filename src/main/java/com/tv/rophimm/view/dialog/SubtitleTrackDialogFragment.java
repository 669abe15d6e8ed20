/*
 * Shows a subtitle dialog with a primary track list, a secondary track list and a bilingual on/off
 * pair, talking directly to PlayerActivity rather than through PlayerSettingsHost. The primary
 * list switches the active track through setSubtitleTrackByIndex. The secondary list stores a
 * second language in PlayerConfig, and the two buttons set the dual-subtitle flag. Config changes
 * edit the activity's current PlayerConfig and pass it to applySubtitleConfig, and both lists
 * display the same options.
 */
package com.tv.rophimm.view.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.view.RoSelectionSettings;
import com.tv.rophimm.view.activity.PlayerActivity;
import com.tv.rophimm.view.adapter.SelectionOptionAdapter;

import java.util.Collections;
import java.util.List;

public class SubtitleTrackDialogFragment extends DialogFragment {
    /**
     * Each call creates a new instance under the tag subtitle_track; the dialog takes no
     * arguments.
     */
    public static void show(FragmentManager fragmentManager) {
        new SubtitleTrackDialogFragment().show(fragmentManager, "subtitle_track");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.fragment_player_subtitle_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only PlayerActivity provides the methods used below, so any other activity closes the
        // dialog at once.
        if (!(getActivity() instanceof PlayerActivity)) {
            dismiss();
            return;
        }
        PlayerActivity activity = (PlayerActivity) getActivity();

        List<String> options = activity.getSubtitleOptionsForDialog();
        // An empty track list is replaced by a single placeholder row, so both lists show at least
        // one entry.
        if (options.isEmpty()) {
            options = Collections.singletonList("Tắt phụ đề");
        }

        // When the activity reports index 0, the highlight falls back to the index preferred in
        // settings instead.
        int selectedIndex = activity.getCurrentSubtitleTrackIndex();
        if (selectedIndex == 0) {
            selectedIndex = activity.getPreferredSubtitleIndexFromSettings();
        }

        SelectionOptionAdapter primaryAdapter = new SelectionOptionAdapter(index ->
                activity.setSubtitleTrackByIndex(index)
        );
        primaryAdapter.setOptions(options);
        primaryAdapter.setSelectedIndex(selectedIndex);
        DpadRecyclerView primaryRecycler = view.findViewById(R.id.recyclerPrimarySub);
        if (primaryRecycler != null) {
            primaryRecycler.setAdapter(primaryAdapter);
        }

        // A final copy is needed because options may be reassigned above, and the lambda can
        // capture only an effectively final variable.
        final List<String> optionList = options;
        SelectionOptionAdapter secondaryAdapter = new SelectionOptionAdapter(index -> {
            PlayerConfig config = activity.getPlayerConfig();
            // Index 0 does nothing; a track's index stores its language as the second line's.
            if (config != null && index > 0 && index <= optionList.size()) {
                config.setSubLangSecondary(activity.getSubtitleLanguageForDialog(index));
                activity.applySubtitleConfig(config);
            }
        });
        // The secondary list always opens with row 0 highlighted, whatever secondary language the
        // config holds.
        secondaryAdapter.setOptions(options);
        secondaryAdapter.setSelectedIndex(0);
        DpadRecyclerView secondaryRecycler = view.findViewById(R.id.recyclerSecondarySub);
        if (secondaryRecycler != null) {
            secondaryRecycler.setAdapter(secondaryAdapter);
        }

        RoSelectionSettings buttonOn = view.findViewById(R.id.buttonOnBilingual);
        RoSelectionSettings buttonOff = view.findViewById(R.id.buttonOffBilingual);
        PlayerConfig config = activity.getPlayerConfig();
        // The two buttons start in opposite states taken from the stored dual-subtitle flag; a
        // missing config counts as off.
        boolean isDual = config != null && config.isDualSub();
        if (buttonOn != null) {
            buttonOn.setState(isDual);
            // Each click updates the config when one exists and then sets both highlights, so the
            // pair flips even when there was no config to change.
            buttonOn.setOnClickListener(v -> {
                PlayerConfig cfg = activity.getPlayerConfig();
                if (cfg != null) {
                    cfg.setDualSub(true);
                    activity.applySubtitleConfig(cfg);
                }
                buttonOn.setState(true);
                buttonOff.setState(false);
            });
        }
        if (buttonOff != null) {
            buttonOff.setState(!isDual);
            buttonOff.setOnClickListener(v -> {
                PlayerConfig cfg = activity.getPlayerConfig();
                if (cfg != null) {
                    cfg.setDualSub(false);
                    activity.applySubtitleConfig(cfg);
                }
                buttonOn.setState(false);
                buttonOff.setState(true);
            });
        }
    }
}
