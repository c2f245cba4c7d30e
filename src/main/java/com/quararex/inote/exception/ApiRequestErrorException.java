/*
 * IOException that carries an API error code as both its message and the public errorCode field.
 */
package com.quararex.inote.exception;

import java.io.IOException;

public class ApiRequestErrorException extends IOException {
	
    public String errorCode ="";
    
	public ApiRequestErrorException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}		    

}
