package com.meltatia.sdk.printer.html;

import android.content.Context;

import com.meltatia.printer.PrinterHtmlListener;

/**
 * Renders an HTML receipt and prints it on the terminal's printer, or hands the bitmap back.
 */
public interface PrintHtmlInterface {
	void printHTML(Context context, String htmlString, PrinterHtmlListener listener);

	void convert2Image(Context context, String htmlString, PrinterHtmlListener listener);
}
