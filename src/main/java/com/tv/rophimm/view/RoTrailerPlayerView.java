/*
 * Inflates ro_trailer_player_view into itself and keeps its PlayerView, and every constructor runs
 * the same init. The ExoPlayer comes from outside through setPlayer, and this view never releases
 * it.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.tv.rophimm.R;

/**
 * Shows the home hero's trailer: a PlayerView without controller that fills the hero. It takes
 * no focus, so the D-pad stays on the menu and the rows.
 */
public class RoTrailerPlayerView extends FrameLayout {

    private PlayerView playerView;

    public RoTrailerPlayerView(Context context) {
        super(context);
        init(context);
    }

    public RoTrailerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoTrailerPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ro_trailer_player_view, this, true);
        playerView = findViewById(R.id.playerView);
        setFocusable(false);
        // Blocking descendants also stops the inner PlayerView from taking focus, which clearing
        // focus on the frame alone would not do.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setPlayer(ExoPlayer player) {
        // If the layout has no playerView, the call does nothing.
        if (playerView != null) {
            playerView.setPlayer(player);
        }
    }
}
