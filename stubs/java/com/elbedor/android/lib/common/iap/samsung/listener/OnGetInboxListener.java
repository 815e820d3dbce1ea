package com.elbedor.android.lib.common.iap.samsung.listener;

import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;

import java.util.ArrayList;

/** Stand-in for Samsung's in-app purchase SDK: gets the account's purchased items. */
public interface OnGetInboxListener {
	void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> items);
}
