package com.facebook;

/** Stand-in for the Facebook SDK's error of a log-in (see CallbackManager). */
public class FacebookException extends RuntimeException {
}
