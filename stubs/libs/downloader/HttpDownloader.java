package downloader;

import android.content.Context;

/**
 * Stand-in for the image-loader's HTTP downloader (no registry serves it).
 */
public class HttpDownloader {

    public HttpDownloader(Context context) {
    }
}
