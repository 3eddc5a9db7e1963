/*
 * Checks the GS v 0 raster that PrinterBitmapUtil builds and the command stream that printBitmap
 * writes. It uses a 10 by 2 bitmap, and a temporary file stands as the printer device whose bytes
 * are read back. tearDown puts printerPath back so that other tests keep the original device.
 */
package com.meltatia.sdk.printer.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterBitmapUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final String printerPath = PrinterDeviceImpl.printerPath;

	@After
	public void tearDown() {
		PrinterDeviceImpl.printerPath = printerPath;
	}

	/** 10 x 2 white, with black at (0,0) and (9,0), and grey of luminance 150 at (1,1). */
	private static Bitmap image() {
		Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		bmp.setPixel(0, 0, Color.BLACK);
		bmp.setPixel(9, 0, Color.BLACK);
		bmp.setPixel(1, 1, Color.rgb(150, 150, 150));
		return bmp;
	}

	private byte[] print(int left, int top, boolean cut, int threshold) throws IOException {
		File device = folder.newFile();
		PrinterDeviceImpl.printerPath = device.getPath();
		PrinterBitmapUtil.printBitmap(image(), left, top, cut, threshold);
		return Files.readAllBytes(device.toPath());
	}

	@Test
	public void rasterPadsRowsToWholeBytesWithTheLeftmostPixelInTheTopBit() {
		// A width of 10 needs 2 bytes per row. Row 0 has black at x 0 (bit 0x80 of byte 0) and at
		// x 9 (bit 0x40 of byte 1). Grey 150 is not below 128, so row 1 is empty.
		assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0,
				(byte) 0x80, 0x40, 0, 0 }, PrinterBitmapUtil.getImageBytes(image()));
	}

	@Test
	public void printBitmapSetsMarginFeedThresholdAndCut() throws IOException {
		// Left 300 is 0x012C, sent low byte first as 2C 01. Threshold 200 puts grey 150 into row 1
		// as 0x40, since x 1 is the second bit.
		assertArrayEquals(new byte[] { 0x1B, 0x40, 0x1D, 0x4C, 0x2C, 0x01, 0x1B, 0x4A, 24,
				0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0x40, 0x40, 0,
				0x1D, 0x56, 0x01 }, print(300, 24, true, 200));
		byte[] uncut = print(0, 0, false, 100);
		assertArrayEquals(new byte[] { 0x1B, 0x40, 0x1D, 0x4C, 0, 0, 0x1B, 0x4A, 0 },
				Arrays.copyOf(uncut, 9));
		// Offset 17 skips the 9 setup bytes and the 8-byte raster header, so the comparison covers
		// the rows up to the end, where a cut would follow.
		assertArrayEquals("grey is not printed under a lower threshold, nor is a cut sent",
				new byte[] { (byte) 0x80, 0x40, 0, 0 }, Arrays.copyOfRange(uncut, 17, uncut.length));
	}
}
