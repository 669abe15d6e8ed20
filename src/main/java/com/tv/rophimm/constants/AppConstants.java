/*
 * Shared base addresses for the API, home site and images, plus one random seed per process.
 */
package com.tv.rophimm.constants;

import java.util.Random;

public class AppConstants {

    public final static String API_DOMAIN = "https://api.example";
    public final static String HOME_DOMAIN = "https://home.example";
    public final static String IMAGE_DOMAIN = "https://home.example";
    public final static int SESSION_SEED;

    static {
        // Drawn once during static initialization, so every read in one process sees the same
        // value.
        SESSION_SEED =  new Random().nextInt();
    }
}
