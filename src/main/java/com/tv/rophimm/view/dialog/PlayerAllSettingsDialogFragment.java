/*
 * Presents a three-tab player settings dialog for quality, subtitle style and playback speed. It
 * reads option labels and the current PlayerConfig from the hosting activity through
 * PlayerSettingsHost, and it sends every user choice back through that same host. onViewCreated
 * resolves the host, looks up the views, builds one SelectionOptionAdapter per list and then wires
 * the tab buttons. The setup methods call host without checking it, so they must run after the
 * host check. Switching tabs only toggles which of three panels is visible, and the subtitle
 * colour buttons share a radio-style highlight that is recomputed from the config.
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.data.SubtitlePosition;
import com.tv.rophimm.data.SubtitleSize;
import com.tv.rophimm.view.RoButton;
import com.tv.rophimm.view.RoSelectionSettings;
import com.tv.rophimm.view.adapter.SelectionOptionAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlayerAllSettingsDialogFragment extends DialogFragment {
    /**
     * Playback rates compared with the configured speed to pick the row highlighted at first; a
     * rate's position in this array is used directly as the row index in the host's speed list.
     */
    private static final float[] SPEEDS = new float[]{0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private PlayerSettingsHost host;
    private RoButton buttonQuality;
    private RoButton buttonSubtitleConfigs;
    private RoButton buttonSpeed;
    private View layoutQualityList;
    private View layoutSubtitleConfigs;
    private View layoutPlaySpeed;
    private DpadRecyclerView dpadQuality;
    private DpadRecyclerView dpadSpeed;
    private DpadRecyclerView dpadSubtitleSize;
    private DpadRecyclerView dpadSubtitlePosition;
    private RoSelectionSettings buttonWhiteSubtitle;
    private RoSelectionSettings buttonYellowSubtitle;
    private RoSelectionSettings buttonBlueSubtitle;
    private RoSelectionSettings buttonGreenSubtitle;
    private RoSelectionSettings buttonVioletSubtitle;

    /**
     * Kept as fields so refreshQualityOptions can later swap the quality list in place.
     */
    private SelectionOptionAdapter qualityAdapter;
    private SelectionOptionAdapter speedAdapter;
    private SelectionOptionAdapter sizeAdapter;
    private SelectionOptionAdapter positionAdapter;

    /**
     * Creates a new instance on every call and shows it under the tag player_all_settings; it
     * carries no arguments, so all of its state comes from the host activity.
     */
    public static void show(FragmentManager fragmentManager) {
        new PlayerAllSettingsDialogFragment().show(fragmentManager, "player_all_settings");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog window already exists here; the transparent background lets the layout draw
        // its own frame, and the title feature has to be requested before DialogFragment sets the
        // returned view as the dialog's content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.fragment_player_all_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An activity that does not implement PlayerSettingsHost closes the dialog before any view
        // lookup, because every setup method below calls host without a null check.
        host = getActivity() instanceof PlayerSettingsHost ? (PlayerSettingsHost) getActivity() : null;
        if (host == null) {
            dismiss();
            return;
        }

        // A lookup yields null when the layout lacks the id, so later code null-checks each view
        // before using it.
        buttonQuality = view.findViewById(R.id.buttonQuality);
        buttonSubtitleConfigs = view.findViewById(R.id.buttonSubtitleConfigs);
        buttonSpeed = view.findViewById(R.id.buttonSpeed);

        layoutQualityList = view.findViewById(R.id.layoutQualityList);
        layoutSubtitleConfigs = view.findViewById(R.id.layoutSubtitleConfigs);
        layoutPlaySpeed = view.findViewById(R.id.layoutPlaySpeed);

        dpadQuality = view.findViewById(R.id.dpadQuality);
        dpadSpeed = view.findViewById(R.id.dpadSpeed);
        dpadSubtitleSize = view.findViewById(R.id.dpadSubtitleSize);
        dpadSubtitlePosition = view.findViewById(R.id.dpadSubtitlePosition);
        buttonWhiteSubtitle = view.findViewById(R.id.buttonWhiteSubtitle);
        buttonYellowSubtitle = view.findViewById(R.id.buttonYellowSubtitle);
        buttonBlueSubtitle = view.findViewById(R.id.buttonBlueSubtitle);
        buttonGreenSubtitle = view.findViewById(R.id.buttonGreenSubtitle);
        buttonVioletSubtitle = view.findViewById(R.id.buttonVioletSubtitle);

        // Each setup reads the host's current values once; all adapters have to exist before the
        // click listeners and switchTab below can touch them.
        setupQualityTab();
        setupSpeedTab();
        setupSubtitleTab();

        if (buttonQuality != null) {
            // The quality options are read again on every tab click, so the tab shows whatever
            // list the host holds at that moment.
            buttonQuality.setOnClickListener(v -> {
                refreshQualityOptions();
                switchTab(0);
            });
        }
        if (buttonSubtitleConfigs != null) {
            buttonSubtitleConfigs.setOnClickListener(v -> switchTab(1));
        }
        if (buttonSpeed != null) {
            buttonSpeed.setOnClickListener(v -> switchTab(2));
        }

        // Quality is the tab shown when the dialog opens; it is not refreshed here because
        // setupQualityTab has just loaded it.
        switchTab(0);
    }

    /**
     * Replaces the quality list with the host's current one and keeps the highlighted row. An
     * empty list leaves the previous options untouched, including the placeholder. A selection
     * past the new end falls back to 0: for example, row 3 with a new list of 2 entries becomes
     * row 0.
     */
    private void refreshQualityOptions() {
        if (host == null || qualityAdapter == null) return;
        List<String> options = host.getQualityOptions();
        if (options.isEmpty()) return;
        // The index is read before setOptions and written again afterwards, so the highlight
        // survives the replacement.
        int selected = qualityAdapter.getSelectedIndex();
        if (selected >= options.size()) {
            selected = 0;
        }
        qualityAdapter.setOptions(options);
        qualityAdapter.setSelectedIndex(selected);
    }

    /**
     * With no qualities from the host, a one-entry placeholder list is used so the tab is never
     * empty. The first row always starts highlighted, and choosing a row passes its index to
     * host.setQualityIndex.
     */
    private void setupQualityTab() {
        List<String> options = host.getQualityOptions();
        if (options.isEmpty()) {
            options = Collections.singletonList("Tự động");
        }
        qualityAdapter = new SelectionOptionAdapter(index -> host.setQualityIndex(index));
        qualityAdapter.setOptions(options);
        qualityAdapter.setSelectedIndex(0);
        if (dpadQuality != null) {
            dpadQuality.setAdapter(qualityAdapter);
        }
    }

    /**
     * Labels come from the host, but the highlighted row is found by comparing the configured
     * speed with SPEEDS within 0.01 to absorb float rounding. For example, 1.25 matches index 3. A
     * missing config counts as 1.0, and a speed matching no entry leaves row 0 highlighted.
     */
    private void setupSpeedTab() {
        List<String> speedOptions = host.getSpeedOptions();
        speedAdapter = new SelectionOptionAdapter(index -> host.setSpeedIndex(index));
        speedAdapter.setOptions(speedOptions);
        PlayerConfig config = host.getPlayerConfig();
        float current = config != null ? config.getPlaybackSpeed() : 1.0f;
        int selected = 0;
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - current) < 0.01f) {
                selected = i;
                break;
            }
        }
        speedAdapter.setSelectedIndex(selected);
        if (dpadSpeed != null) {
            dpadSpeed.setAdapter(speedAdapter);
        }
    }

    /**
     * Each choice in this tab changes the host's PlayerConfig in place and then hands it to
     * applySubtitleConfig.
     */
    private void setupSubtitleTab() {
        // Kích thước chữ
        List<String> sizeOptions = host.getSubtitleSizeOptions();
        // A row maps to the SubtitleSize constant with the same ordinal, so the host's size labels
        // have to follow the enum's order; rows outside the enum are ignored. The config is
        // fetched fresh on each click rather than captured once.
        sizeAdapter = new SelectionOptionAdapter(index -> {
            PlayerConfig config = host.getPlayerConfig();
            if (config != null && index >= 0 && index < SubtitleSize.values().length) {
                config.setSubSize(SubtitleSize.values()[index]);
                host.applySubtitleConfig(config);
            }
        });
        sizeAdapter.setOptions(sizeOptions);
        // The initial highlight is the ordinal of the stored size; with no config or no size, no
        // selection is set here.
        PlayerConfig config = host.getPlayerConfig();
        if (config != null && config.getSubSize() != null) {
            sizeAdapter.setSelectedIndex(config.getSubSize().ordinal());
        }
        if (dpadSubtitleSize != null) {
            dpadSubtitleSize.setAdapter(sizeAdapter);
        }

        // Vị trí phụ đề
        List<String> posOptions = host.getSubtitlePositionOptions();
        // Same ordinal mapping as the size list, using SubtitlePosition instead.
        positionAdapter = new SelectionOptionAdapter(index -> {
            PlayerConfig currentConfig = host.getPlayerConfig();
            if (currentConfig != null && index >= 0 && index < SubtitlePosition.values().length) {
                currentConfig.setSubPosition(SubtitlePosition.values()[index]);
                host.applySubtitleConfig(currentConfig);
            }
        });
        positionAdapter.setOptions(posOptions);
        // Reuses the config read for the size list to choose the initial position row.
        if (config != null && config.getSubPosition() != null) {
            positionAdapter.setSelectedIndex(config.getSubPosition().ordinal());
        }
        if (dpadSubtitlePosition != null) {
            dpadSubtitlePosition.setAdapter(positionAdapter);
        }

        // Button màu
        List<RoSelectionSettings> colorButtons = Arrays.asList(
                buttonWhiteSubtitle,
                buttonYellowSubtitle,
                buttonBlueSubtitle,
                buttonGreenSubtitle,
                buttonVioletSubtitle
        );
        // These values line up by position with colorButtons; the 0 for white is never used as a
        // resource, since the listener maps index 0 straight to Color.WHITE.
        int[] colorValues = new int[]{
                0,
                R.color.colorYellow,
                R.color.colorBlue,
                R.color.colorGreen,
                R.color.colorViolet
        };
        // The loop stops at the shorter of the two lists and skips buttons missing from the
        // layout; i is copied into a final local so the lambda can capture it.
        for (int i = 0; i < colorButtons.size() && i < colorValues.length; i++) {
            RoSelectionSettings button = colorButtons.get(i);
            if (button == null) continue;
            final int index = i;
            button.setOnClickListener(v -> {
                PlayerConfig currentConfig = host.getPlayerConfig();
                if (currentConfig == null) return;
                int color;
                // White, or any click while the fragment has no context, stores Color.WHITE; every
                // other index resolves its colour resource to an ARGB int.
                if (index == 0 || getContext() == null) {
                    color = android.graphics.Color.WHITE;
                } else {
                    color = androidx.core.content.ContextCompat.getColor(requireContext(), colorValues[index]);
                }
                currentConfig.setSubColor(color);
                host.applySubtitleConfig(currentConfig);
                // The highlight is refreshed from the value read back from the config, not from
                // the local color.
                updateSubtitleColorSelection(currentConfig.getSubColor());
            });
        }
        // With no config, the white button starts selected.
        updateSubtitleColorSelection(config != null ? config.getSubColor() : android.graphics.Color.WHITE);
    }

    /**
     * Highlights the button whose resolved colour equals currentColor, so the five buttons act as
     * one radio group. White matches both Color.WHITE, which the listener stores, and the
     * colorWhite resource. A colour that matches none leaves all five unselected, and with no
     * context nothing changes.
     */
    private void updateSubtitleColorSelection(int currentColor) {
        if (getContext() == null) return;
        int white = androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorWhite);
        int yellow = androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorYellow);
        int blue = androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorBlue);
        int green = androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorGreen);
        int violet = androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorViolet);
        setColorButtonState(buttonWhiteSubtitle, currentColor == android.graphics.Color.WHITE || currentColor == white);
        setColorButtonState(buttonYellowSubtitle, currentColor == yellow);
        setColorButtonState(buttonBlueSubtitle, currentColor == blue);
        setColorButtonState(buttonGreenSubtitle, currentColor == green);
        setColorButtonState(buttonVioletSubtitle, currentColor == violet);
    }

    private void setColorButtonState(@Nullable RoSelectionSettings btn, boolean selected) {
        if (btn != null) {
            btn.setState(selected);
        }
    }

    /**
     * Tabs are numbered 0 for quality, 1 for subtitles and 2 for speed, and any other index hides
     * all three. Only visibility changes, so each hidden tab keeps its adapter and selection.
     */
    private void switchTab(int index) {
        if (layoutQualityList != null) {
            layoutQualityList.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        }
        if (layoutSubtitleConfigs != null) {
            layoutSubtitleConfigs.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        }
        if (layoutPlaySpeed != null) {
            layoutPlaySpeed.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        }
    }
}
