package com.meltatia.sdk.printer.impl;

public class PrinterDeviceImpl {
	/** True from the start of an HTML job until its listener is told. */
	public static boolean htmlWorking = false;
	/** The built-in printer's device, to which print commands are written. */
	public static String printerPath = "/dev/printer";
}
