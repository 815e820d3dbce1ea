package com.elbedor.android.lib.hub.entities;

/** The user's selection of a tag (HubContract's usertags). */
public class HubUserTag {

	/** Where the user selected or deselected a tag. */
	public enum UserTagUpdateSource {
		InterestSelectionScreen
	}
}
