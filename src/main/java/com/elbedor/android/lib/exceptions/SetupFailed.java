/*
 * Checked ElbedorException subtype built from a message or cause; ElbedorException catch blocks
 * catch it.
 */
package com.elbedor.android.lib.exceptions;

public class SetupFailed extends ElbedorException {
	private static final long serialVersionUID = -3446452028787375064L;

	public SetupFailed(String message){
		super(message);
	}
	
	public SetupFailed(Throwable e){
		super(e);
	}
}
