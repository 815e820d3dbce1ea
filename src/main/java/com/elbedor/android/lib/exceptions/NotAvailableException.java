/*
 * Checked ElbedorException subtype built from a message or cause; ElbedorException catch blocks
 * catch it.
 */
package com.elbedor.android.lib.exceptions;

public class NotAvailableException extends ElbedorException {

	private static final long serialVersionUID = 1L;
	
	public NotAvailableException(String message){
		super(message);
	}
	
	public NotAvailableException(Throwable e) {
		super(e);
	}
}
