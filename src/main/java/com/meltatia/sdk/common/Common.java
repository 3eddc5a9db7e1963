package com.meltatia.sdk.common;

import android.os.Build;

public class Common {
	/** The terminal's model, such as D3 or W22. */
	public static String getType() {
		return Build.MODEL;
	}
}
