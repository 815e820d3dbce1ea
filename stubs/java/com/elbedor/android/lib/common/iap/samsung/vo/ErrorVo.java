package com.elbedor.android.lib.common.iap.samsung.vo;

/** Stand-in for Samsung's in-app purchase SDK: the outcome of a request, 0 when it succeeded. */
public class ErrorVo {
	private final int errorCode;
	private final String errorString;

	public ErrorVo(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String dump() {
		return "ErrorCode: " + errorCode + ", ErrorString: " + errorString;
	}
}
