/*
 * IOException signalling a missing connection; the given text becomes its message.
 */
package com.quararex.inote.exception;

import java.io.IOException;

public class NotConnectException extends IOException {
	
	public NotConnectException(String noConnectErrokr) {
		super(noConnectErrokr);
	}
}
