/*
 * Immutable holder for the Uri of an image to load; fromUrl builds one from a string through
 * Uri.parse.
 */
package com.tv.rophimm.data.image;

import android.net.Uri;

public final class ImageRequest {
    private final Uri uri;

    public ImageRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static ImageRequest fromUrl(String url) {
        return new ImageRequest(Uri.parse(url));
    }
}
