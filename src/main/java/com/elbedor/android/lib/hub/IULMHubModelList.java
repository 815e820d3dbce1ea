/*
 * Contract for objects that expose their results as a raw Vector.
 */
package com.elbedor.android.lib.hub;

import java.util.Vector;

public interface IULMHubModelList {
	public Vector result(); 
}
