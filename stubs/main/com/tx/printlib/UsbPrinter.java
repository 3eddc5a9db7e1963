// Stand-in for another vendor's USB printer library: the image at the given path is read and sent
// as a raster command (GS v 0) to the stream it was made with, in place of the USB printer.
package com.tx.printlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meltatia.sdk.printer.html.PrinterBitmapUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbPrinter {
	private final OutputStream printer;

	public UsbPrinter(OutputStream printer) {
		this.printer = printer;
	}

	/** Prints the image file at path; throws when there is no image there. */
	public void printImage(String path) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		Bitmap image;
		try {
			image = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (image == null) {
			throw new IOException("no image in " + path);
		}
		printer.write(PrinterBitmapUtil.getImageBytes(image));
	}
}
