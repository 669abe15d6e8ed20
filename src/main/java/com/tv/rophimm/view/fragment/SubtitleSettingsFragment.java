/*
 * Lets the user edit the subtitle settings of the player configuration: size, position, color,
 * bilingual mode, and the primary and secondary languages. onViewCreated loads the config from
 * SettingsManager, creating and saving a default if none exists. It then wires each button group
 * and the two language lists, and highlights the stored choices. Each click moves the highlight,
 * writes the change into the shared PlayerConfig and saves it at once. A button's index in its
 * group selects the value: by enum ordinal for size and position, and through COLOR_RES_ORDER for
 * color.
 */
package com.tv.rophimm.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.data.SubtitleLanguage;
import com.tv.rophimm.data.SubtitlePosition;
import com.tv.rophimm.data.SubtitleSize;
import com.tv.rophimm.util.SettingsManager;
import com.tv.rophimm.view.RoSelectionSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubtitleSettingsFragment extends Fragment {

    private SettingsManager settingsManager;
    /**
     * Edited in place by every handler and saved whole by save().
     */
    private PlayerConfig playerConfig;

    private List<RoSelectionSettings> sizeButtons;
    private List<RoSelectionSettings> positionButtons;
    private List<RoSelectionSettings> colorButtons;
    private List<RoSelectionSettings> bilingualButtons;

    private SubtitleLanguageAdapter primaryAdapter;
    private SubtitleLanguageAdapter secondaryAdapter;

    /**
     * Color resources in the same order as the color buttons; slot 0 is white, which is handled
     * with Color.WHITE and never resolved from here.
     */
    private static final int[] COLOR_RES_ORDER = new int[]{
            0,
            R.color.colorYellow,
            R.color.colorGreen,
            R.color.colorBlue,
            R.color.colorViolet,
    };

    /**
     * Receives the index of the clicked button within its group.
     */
    private interface OnSelectionListener {
        void onSelected(int selectedIndex);
    }

    public SubtitleSettingsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subtitle_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsManager = SettingsManager.getInstance(requireContext());
        playerConfig = settingsManager.getPlayerConfig();
        if (playerConfig == null) {
            playerConfig = new PlayerConfig();
            settingsManager.savePlayerConfig(playerConfig);
        }

        initSizeButtons(view);
        initPositionButtons(view);
        initColorButtons(view);
        initBilingualButtons(view);
        initLanguageRecyclers(view);

        // Runs after all the init methods because it reads the button lists and both adapters.
        updateUIFromConfig();
    }

    private void initSizeButtons(View root) {
        // Order must match the SubtitleSize ordinals: button i selects SubtitleSize.values()[i].
        sizeButtons = Arrays.asList(
                root.findViewById(R.id.buttonVerySmallSubtitle),
                root.findViewById(R.id.buttonSmallSubtitle),
                root.findViewById(R.id.buttonNormalSubtitle),
                root.findViewById(R.id.buttonLargeSubtitle),
                root.findViewById(R.id.buttonVeryLargeSubtitle),
                root.findViewById(R.id.buttonSuperLargeSubtitle)
        );

        setupGroup(sizeButtons, index -> {
            // An index beyond the enum is ignored for the config, though the highlight has already
            // moved.
            if (index < 0 || index >= SubtitleSize.values().length) return;
            playerConfig.setSubSize(SubtitleSize.values()[index]);
            save();
        });
    }

    private void initPositionButtons(View root) {
        // Order must match the SubtitlePosition ordinals, as with the size buttons.
        positionButtons = Arrays.asList(
                root.findViewById(R.id.buttonPositionVeryLow),
                root.findViewById(R.id.buttonPositionLow),
                root.findViewById(R.id.buttonPositionNormal),
                root.findViewById(R.id.buttonPositionHigh),
                root.findViewById(R.id.buttonPositionVeryHigh)
        );

        setupGroup(positionButtons, index -> {
            if (index < 0 || index >= SubtitlePosition.values().length) return;
            playerConfig.setSubPosition(SubtitlePosition.values()[index]);
            save();
        });
    }

    private void initColorButtons(View root) {
        colorButtons = Arrays.asList(
                root.findViewById(R.id.buttonWhiteSubtitle),
                root.findViewById(R.id.buttonYellowSubtitle),
                root.findViewById(R.id.buttonGreenSubtitle),
                root.findViewById(R.id.buttonBlueSubtitle),
                root.findViewById(R.id.buttonVioletSubtitle)
        );

        setupGroup(colorButtons, index -> {
            // Example: index 2 resolves R.color.colorGreen to its color int, while index 0 stores
            // white directly.
            int colorInt = index == 0
                    ? Color.WHITE
                    : (requireContext() != null ? ContextCompat.getColor(requireContext(), COLOR_RES_ORDER[index]) : Color.WHITE);
            playerConfig.setSubColor(colorInt);
            save();
        });
    }

    private void initBilingualButtons(View root) {
        bilingualButtons = Arrays.asList(
                root.findViewById(R.id.buttonOnBilingual),
                root.findViewById(R.id.buttonOffBilingual)
        );

        setupGroup(bilingualButtons, index -> {
            // Button 0 turns bilingual mode on and button 1 turns it off.
            boolean isDualSub = index == 0;
            playerConfig.setDualSub(isDualSub);
            save();
        });
    }

    private void initLanguageRecyclers(View root) {
        DpadRecyclerView primaryRecycler = root.findViewById(R.id.recyclerPrimarySub);
        DpadRecyclerView secondaryRecycler = root.findViewById(R.id.recyclerSecondarySub);

        // Both adapters receive this list but copy it, so each keeps its own.
        List<SubtitleLanguage> languages = getDefaultLanguages();

        // Primary Subtitle Adapter
        primaryAdapter = new SubtitleLanguageAdapter(language -> {
            playerConfig.setSubLangPrimary(language.getLangCode());
            // The adapter does not move its own highlight, so the listener sets it after storing
            // the code.
            primaryAdapter.setSelectedLangCode(language.getLangCode());
            save();
        });
        primaryAdapter.setLanguages(languages);
        if (primaryRecycler != null) {
            primaryRecycler.setAdapter(primaryAdapter);
        }

        // Secondary Subtitle Adapter
        secondaryAdapter = new SubtitleLanguageAdapter(language -> {
            playerConfig.setSubLangSecondary(language.getLangCode());
            secondaryAdapter.setSelectedLangCode(language.getLangCode());
            save();
        });
        secondaryAdapter.setLanguages(languages);
        if (secondaryRecycler != null) {
            secondaryRecycler.setAdapter(secondaryAdapter);
        }
    }

    private void setupGroup(List<RoSelectionSettings> buttons, OnSelectionListener listener) {
        for (int i = 0; i < buttons.size(); i++) {
            RoSelectionSettings currentButton = buttons.get(i);
            // Missing buttons get no listener.
            if (currentButton == null) continue;

            final int index = i;
            currentButton.setOnClickListener(v -> {
                // The highlight moves before the listener stores and saves the value.
                updateSelection(buttons, index);
                listener.onSelected(index);
            });
        }
    }

    private void updateSelection(List<RoSelectionSettings> buttons, int selectedIndex) {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i) == null) continue;
            // Highlights exactly the selected button; an index outside the list clears them all.
            buttons.get(i).setState(i == selectedIndex);
        }
    }

    private void updateUIFromConfig() {
        if (playerConfig == null) return;

        // Highlights by ordinal, which relies on the button lists following enum order.
        updateSelection(sizeButtons, playerConfig.getSubSize().ordinal());
        updateSelection(positionButtons, playerConfig.getSubPosition().ordinal());

        int colorIdx = colorIndexFromConfig(playerConfig.getSubColor());
        updateSelection(colorButtons, colorIdx);

        updateSelection(bilingualButtons, playerConfig.isDualSub() ? 0 : 1);

        // Mark the configured languages as selected.
        primaryAdapter.setSelectedLangCode(playerConfig.getSubLangPrimary());
        secondaryAdapter.setSelectedLangCode(playerConfig.getSubLangSecondary());
    }

    private int colorIndexFromConfig(int subColor) {
        // Maps a stored color int back to a button index by resolving each resource and comparing;
        // a color not in the table falls back to index 0, white.
        if (subColor == Color.WHITE) return 0;
        if (requireContext() == null) return 0;
        for (int i = 1; i < COLOR_RES_ORDER.length; i++) {
            int c = ContextCompat.getColor(requireContext(), COLOR_RES_ORDER[i]);
            if (c == subColor) return i;
        }
        return 0;
    }

    private void save() {
        // Persists the whole config, so each click saves every subtitle setting together.
        settingsManager.savePlayerConfig(playerConfig);
    }

    private List<SubtitleLanguage> getDefaultLanguages() {
        // Fixed three-letter language codes with Vietnamese display names; the code is what gets
        // stored in the config.
        List<SubtitleLanguage> list = new ArrayList<>();
        list.add(new SubtitleLanguage("vie", "Tiếng Việt"));
        list.add(new SubtitleLanguage("eng", "Tiếng Anh"));
        list.add(new SubtitleLanguage("chi", "Tiếng Trung"));
        list.add(new SubtitleLanguage("jpn", "Tiếng Nhật"));
        list.add(new SubtitleLanguage("kor", "Tiếng Hàn"));
        list.add(new SubtitleLanguage("tha", "Tiếng Thái"));
        list.add(new SubtitleLanguage("fre", "Tiếng Pháp"));
        return list;
    }
}
