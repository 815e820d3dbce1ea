package com.elbedor.android.lib.exceptions;

/**
 * Checked exception for rejected arguments; a catch of ElbedorException also catches it.
 */
public class InvalidArgumentsException extends ElbedorException {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentsException(String message) {
		super(message);
	}
}
