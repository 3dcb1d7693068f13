package imageconfig;

import downloader.HttpDownloader;

/**
 * Stand-in for the image-loader configuration (no registry serves it): a builder that is its own
 * result.
 */
public class ImageConfig {

    public static ImageConfig newBuilder() {
        return new ImageConfig();
    }

    public ImageConfig setDebug(boolean debug) {
        return this;
    }

    public ImageConfig setDownloader(HttpDownloader downloader) {
        return this;
    }
}
