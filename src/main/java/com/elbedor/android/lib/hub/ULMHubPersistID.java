/*
 * Contract exposing two ids as Integer, so either may be null.
 */
package com.elbedor.android.lib.hub;

public interface ULMHubPersistID {
	Integer id();
	Integer hubID(); 
}
