package com.elbedor.android.lib.common.iap.samsung.listener;

import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;

import java.util.ArrayList;

/** Stand-in for Samsung's in-app purchase SDK: gets the store's item list. */
public interface OnGetItemListener {
	void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> items);
}
