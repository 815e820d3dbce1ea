package com.elbedor.android.lib.billing;

/**
 * Values of the Market in-app billing v2 protocol: the response codes of requests and the states
 * of a purchase, in the order of their numbers on the wire.
 */
public class Consts {

    /** The answer to a billing request. */
    public enum ResponseCode {
        /**
         * The ordinal is the wire value: RESULT_OK is 0 and RESULT_ERROR is 6. Reordering or
         * inserting constants changes how every answer is read.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** The code for a wire value; an unknown value counts as RESULT_ERROR. */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            // Example: -1 or 7 give RESULT_ERROR.
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /** The state of a purchased item. */
    public enum PurchaseState {
        /**
         * Same ordinal rule: PURCHASED 0, CANCELED 1, REFUNDED 2.
         */
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** The state for a wire value; an unknown value counts as CANCELED. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}
