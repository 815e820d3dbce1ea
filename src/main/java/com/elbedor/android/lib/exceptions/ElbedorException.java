/*
 * Checked exception built from a message or a wrapped cause.
 */
package com.elbedor.android.lib.exceptions;

public class ElbedorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ElbedorException(String string) {
		super(string);
	}

	public ElbedorException(Throwable e) {
		super(e);
	}

}
