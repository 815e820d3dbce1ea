package com.elbedor.android.lib.exceptions;

/**
 * Wraps the causing exception; extends Exception directly, so a catch of ElbedorException never
 * catches it.
 */
public class ExternalStorageWriteException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExternalStorageWriteException(Exception e) {
		super(e);
	}
}
