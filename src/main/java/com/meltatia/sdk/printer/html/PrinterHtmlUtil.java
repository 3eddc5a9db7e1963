/*
 * Renders an HTML string off screen in a WebView inside an invisible overlay dialog, captures it
 * as a bitmap, and then either prints it through a printer path chosen by device type or hands the
 * bitmap to a listener. Each public entry point sets the shared busy flag
 * PrinterDeviceImpl.htmlWorking and builds a fresh private instance holding the context, the
 * listener and at most one printer handle. That instance's constructor creates, shows and hides
 * the dialog, and initWebView then sizes and loads the page. A picture listener triggers wvDraw,
 * which draws, dispatches, reports a status code through listenerState, and finally releases the
 * WebView and dismisses the dialog.
 */
package com.meltatia.sdk.printer.html;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltatia.POSTerminal;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.printer.PrinterHtmlListener;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.sdk.util.Debug;
import com.msprintsdk.PrintCmd;
import com.msprintsdk.UsbDriver;
import com.msprintsdk.UtilsTools;
import com.tx.printlib.UsbPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The public no-argument instance only acts as a factory: every call builds a separate worker, so
 * the timing fields, the drawing guard and the dialog of one job are never shared with another.
 */
public class PrinterHtmlUtil implements PrintHtmlInterface {
	private static final String TAG = "PrinterHtmlUtil";
	private static final String APP_VERSION = "PrinterHtmlUtil-V1.0.6";
	/**
	 * Largest single write partPrint sends through apiAdapterService.
	 */
	private static final int PART_LENGTH = 5400;
	/**
	 * Set on the first onNewPicture and used only for timing logs, as is startTime.
	 */
	private long firstOnNewPictureTime;
	private long startTime;
	private WebView mWebView;
	private AlertDialog dialog;
	/**
	 * Guard that lets wvDraw run once per job even if the timer task and the third picture
	 * callback both reach it.
	 */
	private boolean wvDrawing = false;
	private PrinterHtmlListener listener;
	private Context context;
	private byte[] htmlBytes;
	private IApiAdapterService apiAdapterService;
	private UsbPrinter usbPrinter;
	private UsbDriver msUsbPrinter;

	public PrinterHtmlUtil() {
		Debug.debug(TAG,"PrinterHtmlUtil(),VERSION="+ APP_VERSION);
	}

	/**
	 * Builds a worker with no printer handle.
	 */
	@Override
	public void printHTML(Context context, String htmlString,
			PrinterHtmlListener listener) {
		PrinterDeviceImpl.htmlWorking=true;
		PrinterHtmlUtil printer = new PrinterHtmlUtil(context, listener);
		printer.printHTML(htmlString);
	}

	@Override
	public void convert2Image(Context context, String htmlString,
			PrinterHtmlListener listener) {
		PrinterDeviceImpl.htmlWorking=true;
		PrinterHtmlUtil printer = new PrinterHtmlUtil(context, listener);
		printer.convert2Image(htmlString);

	}

	/**
	 * The service handle is used only by partPrint, which the D3 and W22 types reach from wvDraw.
	 */
	public void printHTML(Context context, String htmlString,
			PrinterHtmlListener listener, IApiAdapterService apiAdapterService) {
		PrinterDeviceImpl.htmlWorking=true;
		PrinterHtmlUtil printer = new PrinterHtmlUtil(context, listener, apiAdapterService);
		printer.printHTML(htmlString);

	}

	/**
	 * This handle serves the listed USB types on API 25 and below.
	 */
	public void printHTML(Context context, String htmlString, PrinterHtmlListener listener, UsbPrinter usbPrinter) {
		PrinterDeviceImpl.htmlWorking=true;
		PrinterHtmlUtil printer = new PrinterHtmlUtil(context, listener, usbPrinter);
		printer.printHTML(htmlString);
	}

	/**
	 * This driver serves the listed USB types above API 25.
	 */
	public void printHTML(Context context, String htmlString, PrinterHtmlListener listener, UsbDriver usbDriver) {
		PrinterDeviceImpl.htmlWorking=true;
		PrinterHtmlUtil printer = new PrinterHtmlUtil(context, listener, usbDriver);
		printer.printHTML(htmlString);
	}

	/**
	 * On API 23 and up without overlay permission, the settings screen is opened and the
	 * constructor returns before any WebView or dialog exists. mWebView then stays null, so
	 * initWebView fails inside its try and the listener receives the failure code.
	 */
	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener) {
		this.context = context;
		this.listener = listener;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.canDrawOverlays(context)) {
				Debug.debug(TAG,"PrinterHtmlUtil( setting system alert window permission");
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) context).startActivityForResult(intent, 1);
				return;
			}
		}

		// Must run before the WebView is created, because Android only honors whole-document
		// drawing when it is enabled before any WebView exists; without it view.draw would capture
		// only the visible area.
		enableSlow();
		// The dialog is shown so the WebView is attached to a window and actually lays out and
		// draws; dialogHide then makes that window transparent.
		setDialog(context);
		dialogHide();
		Debug.debug(TAG,
				"PrinterHtmlUtil(Context context, PrinterHtmlListener listener),"
						+ "VERSION=" + APP_VERSION);
	}

	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, IApiAdapterService apiAdapterService){
		this.apiAdapterService = apiAdapterService;
		this.context = context;
		this.listener = listener;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.canDrawOverlays(context)) {
				Debug.debug(TAG,"PrinterHtmlUtil( setting system alert window permission");
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) context).startActivityForResult(intent, 1);
				return;
			}
		}

		enableSlow();
		setDialog(context);
		dialogHide();
		Debug.debug(TAG,
				"PrinterHtmlUtil(Context context, PrinterHtmlListener listener),"
						+ "VERSION=" + APP_VERSION);
	}

	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, UsbPrinter usbPrinter){
		this.usbPrinter = usbPrinter;
		this.context = context;
		this.listener = listener;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.canDrawOverlays(context)) {
				Debug.debug(TAG,"PrinterHtmlUtil( setting system alert window permission");
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) context).startActivityForResult(intent, 1);
				return;
			}
		}

		enableSlow();
		setDialog(context);
		dialogHide();
		Debug.debug(TAG,
				"PrinterHtmlUtil(Context context, PrinterHtmlListener listener),"
						+ "VERSION=" + APP_VERSION);
	}

	private PrinterHtmlUtil(Context context, PrinterHtmlListener listener, UsbDriver msUsbPrinter){
		this.msUsbPrinter = msUsbPrinter;
		this.context = context;
		this.listener = listener;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.canDrawOverlays(context)) {
				Debug.debug(TAG,"PrinterHtmlUtil( setting system alert window permission");
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Activity) context).startActivityForResult(intent, 1);
				return;
			}
		}

		enableSlow();
		setDialog(context);
		dialogHide();
		Debug.debug(TAG,
				"PrinterHtmlUtil(Context context, PrinterHtmlListener listener),"
						+ "VERSION=" + APP_VERSION);
	}

	private void enableSlow() {

		// The call exists only from API 21, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.enableSlowWholeDocumentDraw();
		}

	}

	private void printHTML(String htmlString) {
		startTime = System.currentTimeMillis();
		initWebView(htmlString, true);

	}

	private void convert2Image(String htmlString) {
		startTime = System.currentTimeMillis();
		initWebView(htmlString, false);
	}

	private void initWebView(String htmlString, final boolean andPrint) {
		try {
			Debug.debug(TAG, "onNewPicture initWebView Thread.currentThread();"
					+ Thread.currentThread());
			ViewGroup.LayoutParams par = mWebView
					.getLayoutParams();
			// Default render width in pixels; the device types listed below get 576 instead, and
			// wvDraw later takes the bitmap width from the view.
			par.width = 384;

			String type = Common.getType();
			// The 02H1 model is matched by a substring of the terminal serial number rather than
			// by the type string.
			String serialNumber = POSTerminal
					.getInstance(POSTerminalImpl.getAndoridContext())
					.getTerminalSpec().getSerialNumber();
			if ("D3".equalsIgnoreCase(type) 
					|| "D22".equalsIgnoreCase(type) 
					|| "rk3288".equalsIgnoreCase(type)
					|| "W22".equalsIgnoreCase(type) 
					|| "03H1".equalsIgnoreCase(type)
					|| serialNumber.contains("02H1")
					|| "02H2".equalsIgnoreCase(type)
					|| "04H2".equalsIgnoreCase(type)
					|| type.equalsIgnoreCase("01H2")
					|| type.equalsIgnoreCase("03H2")) {
				par.width = 576;
			}

			// Height is left to the content, so long receipts produce tall bitmaps.
			par.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mWebView.setLayoutParams(par);
			// Fixes the initial zoom at 100 percent.
			mWebView.setInitialScale(100);
			mWebView.loadDataWithBaseURL(null, htmlString, "text/html",
					"utf-8", null);
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Re-measuring with unspecified bounds lets the view report its full content
					// height rather than the window height.
					int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					mWebView.measure(widthSpec, heightSpec);
				}
			});
			// Reset so this instance's single draw can happen.
			wvDrawing = false;

			// Counts picture callbacks: the first stores the time, the second schedules a 500 ms
			// task, and the third cancels that task and draws at once. If only two pictures
			// arrive, the draw happens 500 ms after the second.
			mWebView.setPictureListener(new WebView.PictureListener() {
				// Filled on the second callback before the task is scheduled, so the task never
				// posts to a null view.
				private WebView realtimeWebView = null;
				private int actionCount = 0;
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// Moving the counter to 999 keeps any later callback from matching 0, 1 or
						// 2, so no further schedule or draw starts.
						actionCount = 999;
						// Ends the timer thread once this one-shot task has run.
						timer.cancel();
						Debug.debug(TAG,
								"onNewPicture Time task,"
										+ (System.currentTimeMillis() - firstOnNewPictureTime)
										+ " ms,"
										+ Thread.currentThread());
						// This runs on the Timer thread, so the draw is posted to the view's own
						// thread, the one that delivered onNewPicture.
						realtimeWebView.post(new Runnable() {
							@Override
							public void run() {
								wvDraw(realtimeWebView, andPrint);
							}
						});
					}
				};

				@Override
				public void onNewPicture(WebView view, Picture picture) {
					Debug.debug(TAG,
							"onNewPicture,actionCount=" + actionCount
									+ ",view.getWidth()=" + view.getWidth()
									+ " ---- view.getContentHeight()=" + view.getContentHeight());
					if (actionCount == 0)
						firstOnNewPictureTime = System.currentTimeMillis();
					if (actionCount == 1) {
						realtimeWebView = view;
						timer.schedule(task, 500);
					}
					if (actionCount == 2) {
						// If the task already fired, cancel has no effect and the wvDrawing guard
						// drops the second draw.
						timer.cancel();
						Debug.debug(TAG,
								"onNewPicture Time "
										+ (System.currentTimeMillis() - startTime)
										+ " ms");
						wvDraw(view, andPrint);
					}
					actionCount++;
				}
			});

		} catch (Exception ex) {
			Debug.level4(ex.getMessage());
			// Failure is reported as 0 in print mode or 2 in image mode, with no bitmap.
			listenerState(andPrint ? 0 : 2, null);
		}

	}

	/**
	 * Synchronized together with wvDrawing, so only the first caller draws and every later call
	 * returns at once.
	 */
	private synchronized void wvDraw(WebView view, final boolean print) {
		Debug.debug(TAG, "wvDraw wvDrawing=" + wvDrawing);
		if (wvDrawing)
			return;
		wvDrawing = true;
		long bmpStartTime = System.currentTimeMillis();
		int w = view.getWidth();
		view.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		int h = view.getMeasuredHeight();
		Debug.debug(TAG, "wvDraw webView.getMeasuredHeight()=" + h);
		// ARGB_8888 uses 4 bytes per pixel, so a 576 by 2000 page needs 4,608,000 bytes.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		view.draw(canvas);
		Debug.debug(TAG,
				"bmpReady = " + (System.currentTimeMillis() - bmpStartTime));
		if (print) {
			try {
				Debug.debug(TAG, "bitmap getWidth=" + bmp.getWidth()
						+ ", bitmap getHeight=" + bmp.getHeight());
				String type = Common.getType();
				String serialNumber = POSTerminal
						.getInstance(POSTerminalImpl.getAndoridContext())
						.getTerminalSpec().getSerialNumber();
				// These two types convert the bitmap to command bytes and send them in chunks
				// through apiAdapterService.
				if ("D3".equalsIgnoreCase(type) || "W22".equalsIgnoreCase(type)) {
					htmlBytes = PrinterBitmapUtil.getImageBytes(bmp);
					Debug.debug(TAG, "htmlBytes.length = " + htmlBytes.length);
					partPrint(htmlBytes);
				} else if ("D22".equalsIgnoreCase(type)
						|| "rk3288".equalsIgnoreCase(type)
						|| "03H1".equalsIgnoreCase(type)
						|| serialNumber.contains("02H1")
						|| "02H2".equalsIgnoreCase(type)
						|| "04H2".equalsIgnoreCase(type)
						|| type.equalsIgnoreCase("01H2")
						|| type.equalsIgnoreCase("03H2")) {
					// API 25 and below hand a PNG file path to UsbPrinter. Newer versions convert
					// to black and white and send a raw pixel command through UsbDriver.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
						usbPrinter.printImage(saveBitmap(bmp));
					} else {
						Bitmap bitmap = UtilsTools.convertToBlackWhite(bmp);
						int nWidth = bitmap.getWidth();
						int nHeight = bitmap.getHeight();
						// One int per pixel, for example 1,152,000 entries for 576 by 2000.
						int[] pixels = new int[nWidth * nHeight];
						bitmap.getPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
						msUsbPrinter.write(PrintCmd.PrintDiskImagefile(pixels, nWidth, nHeight));
					}
				} else {
					PrinterBitmapUtil.printBitmap(bmp, 0, 0, true, 200);
				}
				Debug.debug(TAG,
						"printBitmapEnd,use time "
								+ (System.currentTimeMillis() - startTime)
								+ " ms");
				// Status codes sent to the listener: 1 means printed and 0 means print failed. For
				// image mode, 3 means bitmap delivered and 2 means delivery threw. initWebView also
				// reports 0, or 2 with no bitmap, when rendering could not start.
				listenerState(1, bmp);
			} catch (Exception e) {
				Debug.level4(e.getMessage());
				listenerState(0, bmp);
			} finally {
				// Runs on both success and failure, releasing the WebView and closing the overlay,
				// so an instance cannot render twice.
				mWebView = null;
				dialog.dismiss();
				dialog = null;
			}

		} else {
			Debug.debug(TAG, "only wvDraw use time "
					+ (System.currentTimeMillis() - bmpStartTime)
					+ " ms");
			try {
				// If the listener's onGet throws, the catch calls onGet again with state 2 and the
				// same bitmap, so the listener can see both calls.
				listenerState(3, bmp);

			} catch (Exception e) {
				listenerState(2, bmp);
			} finally {
				mWebView = null;
				dialog.dismiss();
				dialog = null;
			}
		}

	}

	/**
	 * Sends the command in chunks of PART_LENGTH bytes. For example, 12000 bytes gives remainder
	 * 1200 and 3 parts, sent as writes of 5400, 5400 and 1200. 10800 bytes gives remainder 0 and two
	 * writes of 5400. Up to 5400 bytes, including an empty array, is sent as one write.
	 */
	private void partPrint(byte[] cmdBytes) throws RemoteException {

		int remainder;

		int parts = 0;

		remainder = cmdBytes.length % PART_LENGTH;

		Debug.debug("<<<<<printer yushu : " + remainder);

		int printDataLength = cmdBytes.length;

		if (remainder == 0) {

			parts = printDataLength / PART_LENGTH;

		} else {

			parts = (printDataLength / PART_LENGTH) + 1;

		}

		Debug.debug(TAG,"PrinterHtmlUtil(apiAdapterService)222222"+apiAdapterService+Thread.currentThread().getId());
		if (printDataLength > PART_LENGTH) {

			for (int i = 0; i < parts; i++) {

				if (i == (parts - 1)) {

					// a full last package when the length divides evenly
					byte[] lastBuffer = new byte[remainder == 0 ? PART_LENGTH : remainder];

					// Offsets advance by PART_LENGTH, so for 12000 bytes the last part starts at
					// 10800 and copies 1200 bytes.
					System.arraycopy(cmdBytes, i * PART_LENGTH, lastBuffer, 0, lastBuffer.length);
					apiAdapterService.write(lastBuffer, lastBuffer.length);
				} else {
					byte[] subBuffer = new byte[PART_LENGTH];
					System.arraycopy(cmdBytes, i * PART_LENGTH, subBuffer, 0, subBuffer.length);
					apiAdapterService.write(subBuffer, subBuffer.length);
				}

			}

		} else {

			apiAdapterService.write(cmdBytes, cmdBytes.length);
		}

	}

	private void listenerState(int state, Bitmap bitmap) {
		// The busy flag is cleared before the callback, so a listener may start another job from
		// inside it. States outside 0 to 4 notify nobody but still clear the flag.
		PrinterDeviceImpl.htmlWorking=false;
		if (listener != null) {
			switch (state) {
			case 0:
				listener.onFinishPrinting(0);
				break;
			case 1:
				listener.onFinishPrinting(1);
				break;
			case 2:
				listener.onGet(bitmap, 2);
				break;
			case 3:
				listener.onGet(bitmap, 3);
				break;
			case 4:
				listener.onFinishPrinting(4);
				break;
			}
		}
	}
	
	private void setDialog(Context context) {
		// Both the WebView and the dialog use the application context, so the dialog has no
		// activity window token and needs an overlay window type.
		mWebView = new WebView(context.getApplicationContext());
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		dialog = new AlertDialog.Builder(context.getApplicationContext())
				.create();
		dialog.setView(mWebView);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// API 26 and up require TYPE_APPLICATION_OVERLAY for overlay windows; earlier versions use
		// the system alert type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		dialog.getWindow().setType(type);
		dialog.show();

	}
	
	/**
	 * Must follow setDialog, which creates the dialog. Alpha 0 keeps the window drawing while
	 * invisible, and a dim amount of 0 makes FLAG_DIM_BEHIND darken nothing.
	 */
	private void dialogHide() {
		WindowManager.LayoutParams windowParams = dialog.getWindow()
				.getAttributes();
		windowParams.alpha = 0f;
		windowParams.dimAmount = 0f;
		dialog.getWindow().setAttributes(windowParams);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

	}

	public String saveBitmap(Bitmap bitmap) {
		// Fixed file name in the app files directory, replaced on every print.
		File f = new File(context.getFilesDir() + "/printimg.png");
		if (f.exists()) {
			f.delete();
		}
		try {

			FileOutputStream out = new FileOutputStream(f);
			// PNG is lossless, so Android ignores the quality value 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			Debug.debug(e.getMessage());
		}
		// The path is returned even when writing failed, so the printer may receive a missing or
		// partial file.
		String sourcePath = f.getPath();
		Debug.debug("saveBitmap path =" + sourcePath);
		return sourcePath;
	}
}
