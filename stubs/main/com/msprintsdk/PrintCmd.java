// Stand-in for a USB printer vendor's command builder: the one call the SDK makes.
package com.msprintsdk;

import android.graphics.Bitmap;

import com.meltatia.sdk.printer.html.PrinterBitmapUtil;

public class PrintCmd {
	/** The printer's raster command (GS v 0) for a black and white image given as its pixels. */
	public static byte[] PrintDiskImagefile(int[] pixels, int width, int height) {
		return PrinterBitmapUtil.getImageBytes(
				Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}
}
