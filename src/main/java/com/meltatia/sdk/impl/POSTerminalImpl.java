/*
 * Keeps the context the terminal was made with in a static field that getAndoridContext reads from
 * anywhere, and hands out one TerminalSpec per instance.
 */
package com.meltatia.sdk.impl;

import android.content.Context;

import com.meltatia.POSTerminal;

public class POSTerminalImpl extends POSTerminal {
	private static Context context;
	private final TerminalSpec terminalSpec = new TerminalSpec();

	public POSTerminalImpl(Context context) {
		POSTerminalImpl.context = context;
	}

	/** The context that the terminal was made with. */
	public static Context getAndoridContext() {
		return context;
	}

	@Override
	public TerminalSpec getTerminalSpec() {
		return terminalSpec;
	}
}
