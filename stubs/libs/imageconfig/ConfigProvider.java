package imageconfig;

import android.content.Context;

/**
 * Stand-in for the image-loader configuration callback (no registry serves it).
 */
public interface ConfigProvider {

    ImageConfig createConfig(Context context);
}
