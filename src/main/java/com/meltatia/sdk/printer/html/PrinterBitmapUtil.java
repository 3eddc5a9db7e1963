package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a bitmap into the ESC/POS raster command GS v 0, and prints it on the built-in printer.
 */
public class PrinterBitmapUtil {
	private static final int THRESHOLD = 128;

	/** GS v 0 for the bitmap; a pixel darker than the middle grey is printed. */
	public static byte[] getImageBytes(Bitmap bmp) {
		return getImageBytes(bmp, THRESHOLD);
	}

	/**
	 * Writes the bitmap to the built-in printer at PrinterDeviceImpl.printerPath: a left margin of
	 * left dots, a feed of top dots, the raster with pixels whose luminance is below threshold
	 * printed, then a cut when cut is set.
	 */
	public static void printBitmap(Bitmap bmp, int left, int top, boolean cut, int threshold)
			throws IOException {
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		// ESC @ resets the printer, GS L sets the left margin, ESC J feeds top dots.
		cmd.write(new byte[] { 0x1B, 0x40, 0x1D, 0x4C, (byte) left, (byte) (left >> 8), 0x1B, 0x4A,
				(byte) top });
		cmd.write(getImageBytes(bmp, threshold));
		if (cut) {
			// GS V 1: partial cut.
			cmd.write(new byte[] { 0x1D, 0x56, 0x01 });
		}
		FileOutputStream out = new FileOutputStream(PrinterDeviceImpl.printerPath);
		try {
			out.write(cmd.toByteArray());
		} finally {
			out.close();
		}
	}

	private static byte[] getImageBytes(Bitmap bmp, int threshold) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int rowBytes = (width + 7) / 8;
		byte[] cmd = new byte[8 + rowBytes * height];
		cmd[0] = 0x1D;
		cmd[1] = 0x76;
		cmd[2] = 0x30;
		cmd[4] = (byte) rowBytes;
		cmd[5] = (byte) (rowBytes >> 8);
		cmd[6] = (byte) height;
		cmd[7] = (byte) (height >> 8);
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				int luminance = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
				if (luminance < threshold) {
					cmd[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return cmd;
	}
}
