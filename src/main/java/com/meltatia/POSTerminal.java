package com.meltatia;

import android.content.Context;
import android.os.Build;

import com.meltatia.sdk.impl.POSTerminalImpl;

/**
 * The terminal. One instance is kept, made with the first context it is asked for.
 */
public abstract class POSTerminal {
	private static POSTerminal instance;

	public static synchronized POSTerminal getInstance(Context context) {
		if (instance == null) {
			instance = new POSTerminalImpl(context);
		}
		return instance;
	}

	public abstract TerminalSpec getTerminalSpec();

	public static class TerminalSpec {
		public String getSerialNumber() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				return Build.getSerial();
			}
			return Build.SERIAL;
		}
	}
}
