/*
 * Adds no behaviour to FileProvider; every file-sharing step is inherited unchanged.
 */
package com.valtavex.user.provider;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
