package com.elbedor.android.lib.exceptions;

/**
 * Checked exception raised when external storage is missing; being a ElbedorException, it is caught
 * by handlers for that base type.
 */
public class ExternalStorageMissingException extends ElbedorException {
	private static final long serialVersionUID = 7626634980266155617L;

	public ExternalStorageMissingException(String string) {
		super(string);
	}
}
