// Stand-in for the WebView's renderer under Robolectric, whose own WebView draws nothing, never
// calls a PictureListener and never gets a width. This one lays the HTML out as plain text,
// tells the WebViewClient that the page finished and the PictureListener of new pictures (three,
// unless a test sets `pictures`), and gives the view a frame, a measured size and a drawing.
package com.meltatia.robolectric;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
	/** How many new pictures a loaded page reports; fewer than three starts the fallback timer. */
	public static int pictures = 3;
	@RealObject
	private WebView webView;
	private WebView.PictureListener pictureListener;
	private CharSequence text = "";
	private Layout layout;

	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		pictureListener = listener;
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		text = Html.fromHtml(data, Html.FROM_HTML_MODE_LEGACY);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getWebViewClient() != null) {
					getWebViewClient().onPageFinished(webView, baseUrl);
				}
				for (int i = 0; i < pictures && pictureListener != null; i++) {
					pictureListener.onNewPicture(webView, null);
				}
			}
		});
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = left != webView.getLeft() || top != webView.getTop()
				|| right != webView.getRight() || bottom != webView.getBottom();
		ReflectionHelpers.setField(View.class, webView, "mLeft", left);
		ReflectionHelpers.setField(View.class, webView, "mTop", top);
		ReflectionHelpers.setField(View.class, webView, "mRight", right);
		ReflectionHelpers.setField(View.class, webView, "mBottom", bottom);
		return changed;
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
				? webView.getWidth() : View.MeasureSpec.getSize(widthMeasureSpec);
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
		ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, layout.getHeight()));
	}

	@Implementation
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (layout != null) {
			layout.draw(canvas);
		}
	}
}
