package com.elbedor.android.lib.common.exceptions;

/**
 * This exception is thrown if the arguments from function call are invalid
 */
public class InvalidArgumentsException extends ElbedorException { 

	/**
	 * unique identifier for serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message and no cause.
	 */
	public InvalidArgumentsException(String message) {
		super(message);
	}
}
