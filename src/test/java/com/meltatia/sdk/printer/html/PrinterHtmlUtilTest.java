/*
 * Exercises PrinterHtmlUtil's print and image paths under Robolectric with a fixed receipt. It
 * covers the built-in device file, the adapter service, both USB libraries, width by model and
 * serial, the overlay permission check, failures and the htmlWorking flag. Each test starts a job,
 * then render runs the queued main-looper work where loading and drawing happen, and the listener
 * records the state, bitmap and thread. setUp grants the overlay permission and creates the
 * terminal. tearDown restores SDK_INT, printerPath and the picture count that tests change.
 */
package com.meltatia.sdk.printer.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.meltatia.POSTerminal;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.robolectric.ShadowRenderingWebView;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.msprintsdk.UsbDriver;
import com.tx.printlib.UsbPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterHtmlUtilTest {
	private static final String HTML = "<h1>TOTAL 12.50</h1><p>Card 1234</p><p>Thank you</p>";
	/**
	 * These are the models the tests expect to render 576 dots wide; T1 gets 576 only with a
	 * serial such as SN02H1000123.
	 */
	private static final String[] WIDE_MODELS = { "D3", "D22", "rk3288", "W22", "03H1", "02H2",
			"04H2", "01H2", "03h2" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final int sdk = Build.VERSION.SDK_INT;
	private final String printerPath = PrinterDeviceImpl.printerPath;
	private final ByteArrayOutputStream usb = new ByteArrayOutputStream();
	private int state = -1;
	private Bitmap bitmap;
	/**
	 * Records which thread onGet ran on, so a test can compare it with the main looper's thread
	 * after the fallback timer.
	 */
	private Thread toldOn;
	private final PrinterHtmlListener listener = new PrinterHtmlListener() {
		@Override
		public void onFinishPrinting(int s) {
			state = s;
		}

		@Override
		public void onGet(Bitmap b, int s) {
			state = s;
			bitmap = b;
			toldOn = Thread.currentThread();
		}
	};

	@Before
	public void setUp() {
		ShadowSettings.setCanDrawOverlays(true);
		POSTerminal.getInstance(app);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		PrinterDeviceImpl.printerPath = printerPath;
		// Three pictures is the renderer's default, and a test that lowers it must not carry that
		// into later tests.
		ShadowRenderingWebView.pictures = 3;
	}

	private static void render() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks that bytes hold a GS v 0 raster at offset, and returns its width in dots. */
	private static int rasterWidth(byte[] bytes, int offset) {
		assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0x00 },
				Arrays.copyOfRange(bytes, offset, offset + 4));
		// Width and height are little-endian 16-bit fields; masking with 0xFF keeps a byte of 0x80
		// or above from sign-extending into a negative count.
		int rowBytes = (bytes[offset + 4] & 0xFF) | (bytes[offset + 5] & 0xFF) << 8;
		int height = (bytes[offset + 6] & 0xFF) | (bytes[offset + 7] & 0xFF) << 8;
		assertTrue(height > 0);
		boolean dark = false;
		for (int i = offset + 8; i < offset + 8 + rowBytes * height; i++) {
			dark |= bytes[i] != 0;
		}
		assertTrue("the receipt's text is printed", dark);
		// The width in dots is rowBytes times 8, so 48 bytes gives 384 and 72 gives 576.
		return rowBytes * 8;
	}

	private static boolean hasDarkPixel(Bitmap bmp) {
		for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				// A red channel under 100 counts as text on the white page.
				if (Color.red(bmp.getPixel(x, y)) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void printsOnTheBuiltInPrinter() throws Exception {
		File device = folder.newFile("printer");
		PrinterDeviceImpl.printerPath = device.getPath();
		new PrinterHtmlUtil().printHTML(app, HTML, listener);
		render();
		assertEquals(1, state);
		byte[] written = Files.readAllBytes(device.toPath());
		// Offset 9 skips nine setup bytes ahead of the raster, which matches the length of
		// printBitmap's reset, margin and feed prefix.
		assertEquals(384, rasterWidth(written, 9));
	}

	@Test
	public void convertsToAnImage() {
		new PrinterHtmlUtil().convert2Image(app, HTML, listener);
		render();
		assertEquals(3, state);
		assertEquals(384, bitmap.getWidth());
		assertTrue(hasDarkPixel(bitmap));
	}

	@Test
	public void printsThroughTheAdapterServiceInParts() throws Exception {
		ShadowBuild.setModel("D3");
		new PrinterHtmlUtil().convert2Image(app, HTML, listener);
		render();
		// The raster for the same receipt from convert2Image is the reference that the adapter's
		// parts must join back into.
		byte[] command = PrinterBitmapUtil.getImageBytes(bitmap);
		final List<byte[]> parts = new ArrayList<>();
		new PrinterHtmlUtil().printHTML(app, HTML, listener, new IApiAdapterService() {
			@Override
			public void write(byte[] data, int length) {
				assertEquals(data.length, length);
				parts.add(data);
			}
		});
		render();
		assertEquals(1, state);
		// The command must exceed 5400 bytes, or splitting into parts of at most 5400 bytes would
		// never be exercised.
		assertTrue(command.length > 5400);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			assertTrue(part.length <= 5400);
			joined.write(part);
		}
		assertArrayEquals(command, joined.toByteArray());
		assertEquals(576, rasterWidth(command, 0));
	}

	@Test
	public void printsOnAUsbPrinterUpToApi25() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		ShadowBuild.setModel("D22");
		new PrinterHtmlUtil().printHTML(app, HTML, listener, new UsbPrinter(usb));
		render();
		assertEquals(1, state);
		// At SDK 25 the USB printer path goes through printimg.png in the files directory, which
		// UsbPrinter.printImage reads back.
		assertTrue(new File(app.getFilesDir(), "printimg.png").exists());
		assertEquals(576, rasterWidth(usb.toByteArray(), 0));
	}

	@Test
	public void printsOnAUsbDriverAboveApi25() {
		// SDK_INT is left at the runner's level, and this test relies on that level being above 25
		// so that the UsbDriver path is taken.
		ShadowBuild.setModel("rk3288");
		new PrinterHtmlUtil().printHTML(app, HTML, listener, new UsbDriver(usb));
		render();
		assertEquals(1, state);
		assertEquals(576, rasterWidth(usb.toByteArray(), 0));
	}

	@Test
	public void twoPicturesDrawOnTheMainThreadAfterTheFallbackTimer() throws Exception {
		ShadowRenderingWebView.pictures = 2;
		new PrinterHtmlUtil().convert2Image(app, HTML, listener);
		render();
		// With only two pictures, the render waits on a timer; the sleep lets the timer come due
		// before the second render runs it.
		Thread.sleep(1000);
		render();
		assertEquals(3, state);
		assertEquals(Looper.getMainLooper().getThread(), toldOn);
		assertTrue(hasDarkPixel(bitmap));
	}

	@Test
	public void withoutOverlayPermissionOpensTheSettingsAndReportsZero() {
		ShadowSettings.setCanDrawOverlays(false);
		// An Activity is needed because the settings screen is opened for a result, and the shadow
		// records that as the next started activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new PrinterHtmlUtil().printHTML(activity, HTML, listener);
		render();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertEquals(0, state);
		// htmlWorking is cleared even though the job never rendered.
		assertFalse(PrinterDeviceImpl.htmlWorking);
	}

	@Test
	public void aPrintThatThrowsReportsZero() throws Exception {
		ShadowBuild.setModel("01H2");
		new PrinterHtmlUtil().printHTML(app, HTML, listener);
		render();
		// Model 01H2 is taken down a USB path with no printer given, and that failure is expected
		// to report 0.
		assertEquals("a USB model without its printer", 0, state);

		state = -1;
		ShadowBuild.setModel("T1");
		// A directory used as printerPath makes opening the device fail.
		PrinterDeviceImpl.printerPath = folder.newFolder().getPath();
		new PrinterHtmlUtil().printHTML(app, HTML, listener);
		render();
		assertEquals("a built-in printer that can't be opened", 0, state);
	}

	@Test
	public void wideModelsAndA02H1SerialRender576Wide() {
		for (String model : WIDE_MODELS) {
			ShadowBuild.setModel(model);
			new PrinterHtmlUtil().convert2Image(app, HTML, listener);
			render();
			assertEquals(model, 576, bitmap.getWidth());
		}
		ShadowBuild.setModel("T1");
		// T1 with a 02H1 serial renders 576 wide, while the same model with a 02H2 serial renders
		// 384.
		ShadowBuild.setSerial("SN02H1000123");
		new PrinterHtmlUtil().convert2Image(app, HTML, listener);
		render();
		assertEquals(576, bitmap.getWidth());

		ShadowBuild.setSerial("SN02H2000123");
		new PrinterHtmlUtil().convert2Image(app, HTML, listener);
		render();
		assertEquals(384, bitmap.getWidth());
	}

	@Test
	public void htmlWorkingStaysTrueUntilTheListenerIsTold() {
		final boolean[] workingWhenTold = { true };
		new PrinterHtmlUtil().convert2Image(app, HTML, new PrinterHtmlListener() {
			@Override
			public void onFinishPrinting(int s) {
			}

			@Override
			public void onGet(Bitmap b, int s) {
				workingWhenTold[0] = PrinterDeviceImpl.htmlWorking;
			}
		});
		// The flag is already set when convert2Image returns, before any rendering runs, and onGet
		// must see it cleared.
		assertTrue(PrinterDeviceImpl.htmlWorking);
		render();
		assertFalse(workingWhenTold[0]);
		assertFalse(PrinterDeviceImpl.htmlWorking);
	}
}
