package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for uCrop (PictureSelector's uCrop fork, not served), without its editing screen: start()
 * loads the source through the image engine, cuts the largest centred piece of the asked aspect
 * ratio, scales it down to the maximum result size, writes it to the destination file and hands the
 * result to the fragment's onActivityResult as uCrop does: RESULT_OK with the destination Uri under
 * "output", or 96 with the error under "com.yalantis.ucrop.Error".
 */
public class UCrop {

    private final Uri source, destination;
    private float aspectX = 1, aspectY = 1;
    private int maxWidth, maxHeight;
    private UCropImageEngine imageEngine;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    /** dataSource lists the pictures of a multiple crop; a single crop needs only source. */
    public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public UCrop setImageEngine(UCropImageEngine engine) {
        imageEngine = engine;
        return this;
    }

    public void start(final Activity activity, final Fragment fragment, final int requestCode) {
        imageEngine.loadImage(activity, source, maxWidth, maxHeight, new UCropImageEngine.OnCallbackListener<Bitmap>() {
            @Override
            public void onCall(Bitmap bitmap) {
                try {
                    if (bitmap == null) {
                        throw new IOException("cannot load " + source);
                    }
                    int width = bitmap.getWidth(), height = bitmap.getHeight();
                    if (width * aspectY > height * aspectX) {
                        width = Math.round(height * aspectX / aspectY);
                    } else {
                        height = Math.round(width * aspectY / aspectX);
                    }
                    Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
                    float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
                    cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
                    FileOutputStream out = new FileOutputStream(destination.getPath());
                    cropped.compress(destination.toString().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    fragment.onActivityResult(requestCode, Activity.RESULT_OK, new Intent()
                            .putExtra(MediaStore.EXTRA_OUTPUT, destination)
                            .putExtra("com.yalantis.ucrop.ImageWidth", cropped.getWidth())
                            .putExtra("com.yalantis.ucrop.ImageHeight", cropped.getHeight()));
                } catch (IOException e) {
                    fragment.onActivityResult(requestCode, 96, new Intent().putExtra("com.yalantis.ucrop.Error", e));
                }
            }
        });
    }
}
