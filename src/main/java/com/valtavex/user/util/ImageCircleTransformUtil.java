/*
 * Picasso transformation that reshapes a loaded bitmap in a mode chosen through radius. 0 crops
 * the center square and draws it as a circle. -1 clips to a rectangle with a radius for each
 * corner. Any other value rounds all four corners by that radius. Every path that returns a new
 * bitmap recycles the source, as Picasso requires. key() encodes all radii, so Picasso caches each
 * shape separately.
 */
package com.valtavex.user.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;
import com.tencent.bugly.crashreport.CrashReport;

public class ImageCircleTransformUtil implements Transformation {
	private int radius = 0; // 0:变圆 -1:仅上方两角圆角 大于0:四角圆角半径
	/**
	 * Corner radii in pixels, used only when radius is -1.
	 */
	private int tl_px, tr_px, bl_px, br_px;

	public ImageCircleTransformUtil() {
		radius = 0;
	}

	public ImageCircleTransformUtil(int tl_px, int tr_px, int bl_px, int br_px) {
		radius = -1;
		this.tl_px = tl_px;
		this.tr_px = tr_px;
		this.bl_px = bl_px;
		this.br_px = br_px;
	}

	public ImageCircleTransformUtil(int b) {
		radius = b;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		if (radius == -1) {
			int width = source.getWidth();
			int height = source.getHeight();
			// Path takes x,y radius pairs clockwise from top-left, so the order is top-left,
			// top-right, bottom-right, bottom-left.
			float[] rids = { tl_px, tl_px, tr_px, tr_px, br_px, br_px, bl_px, bl_px };
			Path mPath = new Path();
			Bitmap outBitmap = Bitmap.createBitmap(width, height, source.getConfig());
			Canvas canvas = new Canvas(outBitmap);
			RectF rect = new RectF(0, 0, width, height);
			mPath.addRoundRect(rect, rids, Path.Direction.CW);
			canvas.clipPath(mPath);
			canvas.drawBitmap(source, 0, 0, null);
			source.recycle();
			return outBitmap;
		} else if (radius == 0) {
			int size = Math.min(source.getWidth(), source.getHeight());
			// Centered crop, e.g. 300x200 gives size 200 at offset (50, 0). createBitmap can
			// return source itself when nothing is cropped, hence the identity checks below.
			Bitmap squaredBitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
			Bitmap.Config config = source.getConfig();
			Bitmap bitmap;
			try {
				bitmap = Bitmap.createBitmap(size, size, config);
			} catch (Exception e) {
				CrashReport.postCatchedException(e);
				if (squaredBitmap != source) {
					squaredBitmap.recycle();
				}
				return source;
			}
			if (squaredBitmap != source) {
				source.recycle();
			}
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAntiAlias(true);
			// Example: size 200 draws a circle of radius 100 centered at (100, 100).
			float r = size / 2f;
			canvas.drawCircle(r, r, r, paint);
			// If the crop was the source itself, this is where the source gets recycled.
			squaredBitmap.recycle();
			return bitmap;
		} else {
			int width = source.getWidth();
			int height = source.getHeight();
			Bitmap outBitmap = Bitmap.createBitmap(width, height, source.getConfig());
			Paint paint = new Paint();
			Canvas canvas = new Canvas(outBitmap);
			paint.setAntiAlias(true);
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			RectF rect = new RectF(0, 0, width, height);
			// The rounded shape is painted first, then SRC_IN redraws the source only where that
			// shape already has pixels.
			canvas.drawRoundRect(rect, radius, radius, paint);
			paint.setFilterBitmap(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(source, 0, 0, paint);
			source.recycle();
			return outBitmap;
		}
	}

	@Override
	public String key() {
		// Example: new ImageCircleTransformUtil(8) gives "circle_8_0_0_0_0".
		return "circle_" + radius + "_" + tl_px + "_" + tr_px + "_" + bl_px + "_" + br_px;
	}

}
