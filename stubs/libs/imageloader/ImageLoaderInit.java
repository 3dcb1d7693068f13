package imageloader;

import imageconfig.ConfigProvider;

/**
 * Stand-in for an image-loader set-up that no registry serves under this name (MyApplication calls
 * it only on a path that never runs): the app loads images with Picasso and Glide, so there is
 * nothing to configure.
 */
public class ImageLoaderInit {

    public static void init(ConfigProvider provider) {
    }
}
