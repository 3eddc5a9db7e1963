// Stand-in for a USB printer vendor's driver: what it is asked to write goes to the stream it was
// made with, in place of the USB printer.
package com.msprintsdk;

import java.io.IOException;
import java.io.OutputStream;

public class UsbDriver {
	private final OutputStream printer;

	public UsbDriver(OutputStream printer) {
		this.printer = printer;
	}

	public void write(byte[] data) throws IOException {
		printer.write(data);
	}
}
