/*
 * Applies a saved PlayerConfig to a Media3 SubtitleView: fixed text size, vertical position, text
 * colour and a drop-shadow caption style. applyToSubtitleView does all the work and uses
 * positionToFraction to turn the position enum into a bottom padding fraction. It returns without
 * changes if any argument is null.
 */
package com.tv.rophimm.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.tv.rophimm.R;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.data.SubtitlePosition;
import com.tv.rophimm.data.SubtitleSize;

public final class PlayerConfigHelper {

    private static final float BASE_TEXT_SIZE_PX = 24f;

    private PlayerConfigHelper() {
    }

    public static void applyToSubtitleView(SubtitleView subtitleView, PlayerConfig config, Context context) {
        if (subtitleView == null || config == null || context == null) return;

        // Embedded styles and font sizes are turned off so styling inside the media cannot
        // override the size and colour set here.
        subtitleView.setApplyEmbeddedStyles(false);
        subtitleView.setApplyEmbeddedFontSizes(false);

        // Font size = base * scale
        SubtitleSize size = config.getSubSize();
        float scale = size != null ? size.getScale() : 1f;
        // Size is in raw pixels, not dp: a scale of 1.5 gives 24 × 1.5 = 36 px, and a null size
        // keeps 24 px.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, BASE_TEXT_SIZE_PX * scale);

        // Position = bottom padding fraction
        subtitleView.setBottomPaddingFraction(positionToFraction(config.getSubPosition()));

        int subtitleColor = config.getSubColor();
        // Both transparent (zero) and plain white are replaced by the app's colorWhite resource,
        // so a zero colour still renders visible text.
        if (subtitleColor == Color.TRANSPARENT || subtitleColor == Color.WHITE) {
            subtitleColor = ContextCompat.getColor(context, R.color.colorWhite);
        }

        // Color + drop shadow
        CaptionStyleCompat style = new CaptionStyleCompat(
                subtitleColor,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                Color.BLACK,
                Typeface.DEFAULT
        );
        subtitleView.setStyle(style);
    }

    private static float positionToFraction(SubtitlePosition position) {
        // Null and any unlisted value fall back to 0.2; larger fractions place subtitles higher
        // above the bottom edge of the view.
        if (position == null) return 0.2f;
        switch (position) {
            case VERY_LOW:
                return 0.1f;
            case NORMAL:
                return 0.3f;
            case HIGH:
                return 0.4f;
            case VERY_HIGH:
                return 0.5f;
            default:
                return 0.2f;
        }
    }
}
