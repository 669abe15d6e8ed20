/*
 * Contract a player activity implements so PlayerAllSettingsDialogFragment can read option labels
 * and the current PlayerConfig, then push quality, speed and subtitle changes back.
 */
package com.tv.rophimm.view.dialog;

import androidx.annotation.NonNull;

import com.tv.rophimm.data.PlayerConfig;

import java.util.List;

public interface PlayerSettingsHost {
    @NonNull
    List<String> getQualityOptions();

    @NonNull
    List<String> getSpeedOptions();

    @NonNull
    List<String> getSubtitleSizeOptions();

    @NonNull
    List<String> getSubtitlePositionOptions();

    void setQualityIndex(int index);

    void setSpeedIndex(int index);

    void applySubtitleConfig(@NonNull PlayerConfig config);

    PlayerConfig getPlayerConfig();
}
