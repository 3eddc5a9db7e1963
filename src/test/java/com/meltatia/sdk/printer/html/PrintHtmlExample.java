/*
 * Runs one HTML job from system properties and reports what it produced. It sets the model, serial
 * and SDK level that Build reports. It then sends the file through PrinterHtmlUtil either to an
 * image or to a printer that writes into printer.bin. After that it pumps the main looper until
 * the listener sets status. SDK_INT is put back in finally, even when the job throws.
 */
package com.meltatia.sdk.printer.html;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import com.meltatia.POSTerminal;
import com.meltatia.apiadapter.aidl.StreamApiAdapterService;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.msprintsdk.UsbDriver;
import com.tx.printlib.UsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs one job as an app on the terminal would, under Robolectric with the renderer's stand-in:
 * mvn -B -q test -Dtest=PrintHtmlExample -Dhtml=FILE -Dprinter=P -Dout=DIR [-Dmodel=M]
 * [-Dserial=S] [-Dsdk=N], P one of image, builtin, adapter, usbprinter, usbdriver.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHtmlExample {
	/**
	 * Stays -1 until a listener callback arrives, and any value from 0 up ends the wait loop.
	 */
	private int status = -1;
	private Bitmap receipt;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The out property is required, because a missing one makes new File throw
		// NullPointerException.
		File out = new File(System.getProperty("out"));
		out.mkdirs();
		File bin = new File(out, "printer.bin");
		ShadowSettings.setCanDrawOverlays(true);
		if (System.getProperty("model") != null) {
			ShadowBuild.setModel(System.getProperty("model"));
		}
		if (System.getProperty("serial") != null) {
			ShadowBuild.setSerial(System.getProperty("serial"));
		}
		int sdk = Build.VERSION.SDK_INT;
		// Overrides SDK_INT by reflection because the Build field is final; with no sdk property,
		// the current level is written back unchanged.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("sdk", sdk));
		try {
			POSTerminal.getInstance(app);
			String html = new String(Files.readAllBytes(Paths.get(System.getProperty("html"))),
					StandardCharsets.UTF_8);
			PrinterHtmlListener listener = new PrinterHtmlListener() {
				@Override
				public void onFinishPrinting(int state) {
					status = state;
				}

				@Override
				public void onGet(Bitmap bitmap, int state) {
					status = state;
					receipt = bitmap;
				}
			};
			String printer = System.getProperty("printer");
			PrinterHtmlUtil util = new PrinterHtmlUtil();
			if (printer.equals("image")) {
				util.convert2Image(app, html, listener);
			} else if (printer.equals("builtin")) {
				// The builtin path writes to printerPath, so pointing it at printer.bin captures
				// the bytes; the field is not restored afterwards.
				PrinterDeviceImpl.printerPath = bin.getPath();
				util.printHTML(app, html, listener);
			} else if (printer.equals("adapter")) {
				util.printHTML(app, html, listener, new StreamApiAdapterService(new FileOutputStream(bin)));
			} else if (printer.equals("usbprinter")) {
				util.printHTML(app, html, listener, new UsbPrinter(new FileOutputStream(bin)));
			} else if (printer.equals("usbdriver")) {
				util.printHTML(app, html, listener, new UsbDriver(new FileOutputStream(bin)));
			} else {
				throw new IllegalArgumentException("unknown printer " + printer);
			}
			// Waits up to about five seconds: 50 rounds that each run queued main-thread work and
			// then sleep 100 ms, which gives a delayed post such as the fallback timer time to
			// come due.
			for (int i = 0; i < 50 && status < 0; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			System.out.println("status " + status);
			// An image job leaves a bitmap, which is saved as PNG; a print job leaves only
			// printer.bin, whose length is reported.
			if (receipt != null) {
				File png = new File(out, "receipt.png");
				FileOutputStream file = new FileOutputStream(png);
				receipt.compress(Bitmap.CompressFormat.PNG, 100, file);
				file.close();
				System.out.println(png + ": " + receipt.getWidth() + " x " + receipt.getHeight() + " px");
			} else if (bin.exists()) {
				System.out.println(bin + ": " + bin.length() + " bytes");
			}
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
