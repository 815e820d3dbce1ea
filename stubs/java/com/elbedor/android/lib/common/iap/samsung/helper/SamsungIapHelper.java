package com.elbedor.android.lib.common.iap.samsung.helper;

import android.content.Context;

import com.elbedor.android.lib.common.iap.samsung.listener.OnGetInboxListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetItemListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnPaymentListener;
import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;

import java.util.ArrayList;

/**
 * Stand-in for the helper of Samsung's in-app purchase SDK (the Galaxy Store's billing service
 * is not here): a store that lists no items, holds no purchases and takes no payment.
 */
public class SamsungIapHelper {

	public static final int ERROR_PAYMENT_CANCELLED = -1005;

	private static SamsungIapHelper instance;

	public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new SamsungIapHelper();
		}
		return instance;
	}

	public void getItemList(int startNum, int endNum, String itemType, int mode, OnGetItemListener listener, boolean showProgress) {
		listener.onGetItem(new ErrorVo(0, ""), new ArrayList<ItemVo>());
	}

	public void getItemInboxList(String itemIds, OnGetInboxListener listener, boolean showProgress) {
		listener.onGetItemInbox(new ErrorVo(0, ""), new ArrayList<InboxVo>());
	}

	/**
	 * Reports a cancelled payment at once; Samsung's helper first opens the store's payment
	 * screen.
	 */
	public void startPayment(String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
		listener.onPayment(new ErrorVo(ERROR_PAYMENT_CANCELLED, "Payment cancelled"), null);
	}
}
