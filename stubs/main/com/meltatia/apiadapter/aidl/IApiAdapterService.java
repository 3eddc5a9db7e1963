// Stand-in for the terminal's API adapter service contract (an AIDL interface), as a plain Java
// interface with the one member that the SDK calls.
package com.meltatia.apiadapter.aidl;

import android.os.RemoteException;

public interface IApiAdapterService {
	/** Sends the first length bytes of data to the terminal's printer. */
	void write(byte[] data, int length) throws RemoteException;
}
