/*
 * Defines an Error subclass whose four constructors only pass an optional detail message and cause
 * on to Error, so no throws clause is needed.
 */
package com.elbedor.android.maprenderergl.exceptions;

public class InitializationError extends Error {
    public InitializationError() {
    }

    public InitializationError(String detailMessage) {
        super(detailMessage);
    }

    public InitializationError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InitializationError(Throwable throwable) {
        super(throwable);
    }

}
