// Stand-in for the terminal's API adapter service: what it is asked to write goes to the stream it
// was made with, in place of the terminal's printer.
package com.meltatia.apiadapter.aidl;

import android.os.RemoteException;

import java.io.IOException;
import java.io.OutputStream;

public class StreamApiAdapterService implements IApiAdapterService {
	private final OutputStream printer;

	public StreamApiAdapterService(OutputStream printer) {
		this.printer = printer;
	}

	@Override
	public void write(byte[] data, int length) throws RemoteException {
		try {
			printer.write(data, 0, length);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}
}
