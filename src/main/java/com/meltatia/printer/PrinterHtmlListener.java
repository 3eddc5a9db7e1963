package com.meltatia.printer;

import android.graphics.Bitmap;

/**
 * Told the outcome of an HTML job: onFinishPrinting(1) printed, (0) print failed; onGet(bitmap, 3)
 * bitmap delivered, (bitmap, 2) delivery threw. When rendering could not start, a print gets 0
 * and an image gets (null, 2).
 */
public interface PrinterHtmlListener {
	void onFinishPrinting(int state);

	void onGet(Bitmap bitmap, int state);
}
