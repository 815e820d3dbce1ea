package com.elbedor.android.lib.common.iap.samsung.listener;

import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.PurchaseVo;

/** Stand-in for Samsung's in-app purchase SDK: gets the outcome of a payment. */
public interface OnPaymentListener {
	void onPayment(ErrorVo errorVo, PurchaseVo purchase);
}
