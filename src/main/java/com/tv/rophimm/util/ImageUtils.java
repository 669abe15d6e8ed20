/*
 * Rewrites the size segment of image.tmdb.org URLs so the same image is fetched at a chosen
 * quality. Other URLs pass through unchanged, and null or blank input yields an empty string.
 */
package com.tv.rophimm.util;

/**
 * Utility class for handling image URLs
 */
public class ImageUtils {

    /**
     * Convert TMDB image URL to specified quality
     * Ví dụ: <a href="https://image.tmdb.org/t/p/w300/abc.jpg">...</a>
     * → <a href="https://image.tmdb.org/t/p/original/abc.jpg">...</a>
     *
     * @param originalUrl URL gốc từ API
     * @param quality     Chất lượng: "original", "w500", "w342", etc.
     * @return URL đã convert, original URL nếu không phải TMDB, hoặc "" nếu URL rỗng
     */
    public static String formatTmdbUrl(String originalUrl, String quality) {
        if (originalUrl != null && !originalUrl.trim().isEmpty()) {
            if (originalUrl.contains("image.tmdb.org/t/p/")) {
                // Pattern: /t/p/{quality}/{id}.{ext}
                // Replace quality part
                String pattern = "/t/p/[^/]+/";
                String replacement = "/t/p/" + quality + "/";
                // Only the first /t/p/<segment>/ is replaced, so ".../t/p/w300/abc.jpg" with
                // "original" becomes ".../t/p/original/abc.jpg".
                return originalUrl.replaceFirst(pattern, replacement);
            }
            return originalUrl;
        }
        return "";
    }
}
