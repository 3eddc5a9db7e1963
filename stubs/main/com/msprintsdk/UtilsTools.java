// Stand-in for a USB printer vendor's image tools: the one call the SDK makes.
package com.msprintsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

public class UtilsTools {
	/** A copy of the bitmap in which each pixel is black when its luminance is below half, else white. */
	public static Bitmap convertToBlackWhite(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int grey = (int) (0.299 * Color.red(pixels[i]) + 0.587 * Color.green(pixels[i])
					+ 0.114 * Color.blue(pixels[i]));
			pixels[i] = grey < 128 ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
