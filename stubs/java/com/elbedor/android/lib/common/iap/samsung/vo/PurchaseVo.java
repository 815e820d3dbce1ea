package com.elbedor.android.lib.common.iap.samsung.vo;

/** Stand-in for Samsung's in-app purchase SDK: a payment made for an item. */
public class PurchaseVo {
	private final String itemId;

	public PurchaseVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
