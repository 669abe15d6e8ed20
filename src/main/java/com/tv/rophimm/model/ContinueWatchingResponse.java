/*
 * Only currentTime is exposed, as a double of seconds that may carry a fraction.
 */
package com.tv.rophimm.model;

/**
 * The body of GET /api/v1/histories/continue-watching/{episodeId}: the saved position of that
 * episode, in seconds (0 when never watched).
 */
public class ContinueWatchingResponse {
    private int episodeId;
    private double currentTime;
    private double duration;

    public double getCurrentTime() {
        return currentTime;
    }
}
