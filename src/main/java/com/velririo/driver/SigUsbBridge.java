/*
 * Binds Java calls to the native SigUsb library, which is loaded once when the class initializes.
 * Every native method is synchronized, so calls on one instance run one at a time.
 */
package com.velririo.driver;

import java.security.AccessController;
import java.security.PrivilegedAction;

public final class SigUsbBridge {
	// Loads the native SigUsb library unless a class of that name is already reachable.
	static {
		AccessController.doPrivileged(new PrivilegedAction() {
			public final Object run() {
				try {
					Class cls = Class.forName("SigUsb");
					cls.getClassLoader();
				} catch (ClassNotFoundException ex) {
					// Throws UnsatisfiedLinkError if the library is not on the library path.
					System.loadLibrary("SigUsb");
				}
				return null;
			}
		});
	}

	public final synchronized native boolean a();

	public final synchronized native long b();

	public final synchronized native boolean a(String portName);

	public final synchronized native boolean a(byte[] data);

	public final synchronized native byte[] c();
}
