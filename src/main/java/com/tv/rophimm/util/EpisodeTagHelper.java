/*
 * Builds up to three short badge labels for a movie by scanning its latest episodes for server
 * names that contain fixed keywords (vietsub or phụ đề, thuyết minh, lồng tiếng). getTags uses
 * findEpisode to pick the first matching episode for each kind. It then formats each label by
 * whether the movie is a series or TV show. The labels come back in a Tags holder, and a kind with
 * no match stays null.
 */
package com.tv.rophimm.util;

import com.tv.rophimm.common.MovieType;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.model.Movie;

import java.util.List;

/**
 * Helper để parse tag từ episode data
 */
public final class EpisodeTagHelper {

    /**
     * Keys are matched without regard to case, as substrings of an episode's server name, so a
     * server named "Vietsub #1" matches KEY_VIETSUB.
     */
    private static final String KEY_VIETSUB = "vietsub";
    private static final String KEY_PHU_DE = "phụ đề";
    private static final String KEY_THUYET_MINH = "thuyết minh";
    private static final String KEY_LONG_TIENG = "lồng tiếng";

    /**
     * Lấy các label cho từng loại subtitle/audio
     *
     * @param movie Movie object chứa episode data
     * @return Object chứa các tag cho longtieng, thuyetminh, phude (có thể null)
     */
    public static Tags getTags(Movie movie) {
        if (movie == null) {
            return new Tags(null, null, null);
        }

        List<Episode> episodes = movie.getLatestEpisodes();

        // Không có episode data → không có tag nào
        if (episodes == null || episodes.isEmpty()) {
            return new Tags(null, null, null);
        }

        // Parse từ latest episodes data
        Episode vietsubEp = findEpisode(episodes, KEY_VIETSUB);

        // Probably phụ đề is vietsub
        if (vietsubEp == null) {
            vietsubEp = findEpisode(episodes, KEY_PHU_DE);
        }

        Episode thuyetMinhEp = findEpisode(episodes, KEY_THUYET_MINH);
        Episode longTiengEp = findEpisode(episodes, KEY_LONG_TIENG);

        // Check if is series or tvshow
        boolean isSeriesOrTvShow = MovieType.SERIES.equals(movie.getTypeEnum()) || MovieType.TVSHOWS.equals(movie.getTypeEnum());

        // Tạo tags
        String vietsubTag = vietsubEp != null ? (isSeriesOrTvShow ? "PĐ. " + vietsubEp.getName() : "P.Đề") : null;
        String thuyetMinhTag = thuyetMinhEp != null ? (isSeriesOrTvShow ? "TM. " + thuyetMinhEp.getName() : "T.Minh") : null;
        String longTiengTag = longTiengEp != null ? (isSeriesOrTvShow ? "LT. " + longTiengEp.getName() : "L.Tiếng") : null;


        // The constructor takes lt, tm, pd, which is the reverse of the order the tags were
        // computed above.
        return new Tags(longTiengTag, thuyetMinhTag, vietsubTag);
    }

    /**
     * Returns the first episode, in list order, whose server contains the key, ignoring case.
     * Episodes with a null server are skipped, and null means no match.
     */
    private static Episode findEpisode(List<Episode> episodes, String key) {
        if (key == null) return null;

        String lowerKey = key.toLowerCase();
        for (Episode ep : episodes) {
            String server = ep.getServer();
            if (server != null && server.toLowerCase().contains(lowerKey)) {
                return ep;
            }
        }
        return null;
    }

    public static class Tags {
        public final String lt;
        public final String tm;
        public final String pd;

        public Tags(String lt, String tm, String pd) {
            this.lt = lt;
            this.tm = tm;
            this.pd = pd;
        }
    }
}
