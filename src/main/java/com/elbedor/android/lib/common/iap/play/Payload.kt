/*
 * Carries optional trigger and campaign strings; @Expose marks both fields for Gson, and
 * EMPTY_PAYLOAD holds two nulls.
 */
package com.elbedor.android.lib.common.iap.play

import com.google.gson.annotations.Expose

data class Payload(
        @Expose
        val trigger: String?,

        @Expose
        val campaign: String?) {

    /**
     * A null field prints as the text null inside the quotes.
     */
    override fun toString(): String {
        return "Payload{" +
                "trigger='" + trigger + '\'' +
                ", campaign='" + campaign + '\'' +
                '}'
    }

    companion object {
        @JvmStatic
        val EMPTY_PAYLOAD = Payload(null, null)
    }
}
