/*
 * Checked exception that carries an underlying camera failure as its cause.
 */
package com.quararex.inote.activity.camera;

public class CameraHardwareException extends Exception {
	public CameraHardwareException(Throwable e) {
		super(e);
	}

}
