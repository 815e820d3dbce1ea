/*
 * Items whose text label can be turned on or off.
 */
package com.elbedor.android.lib.views;

public interface LabelShowableItem {
	public void setShowLabel(boolean showLabel);
	
	public boolean isShowLabel();
}
