/*
 * Defines a checked Exception subclass whose four constructors only pass an optional detail
 * message and cause on to Exception, so callers must catch or declare it.
 */
package com.elbedor.android.maprenderergl.exceptions;

public class NotInitializedException extends Exception {

    public NotInitializedException() {
    }

    public NotInitializedException(String detailMessage) {
        super(detailMessage);
    }

    public NotInitializedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotInitializedException(Throwable throwable) {
        super(throwable);
    }


}
