package com.elbedor.android.lib.common.iap.samsung.vo;

/** Stand-in for Samsung's in-app purchase SDK: an item that the account has bought. */
public class InboxVo {
	private final String itemId;

	public InboxVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
