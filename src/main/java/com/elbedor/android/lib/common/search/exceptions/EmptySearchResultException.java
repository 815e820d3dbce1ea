package com.elbedor.android.lib.common.search.exceptions;

import com.elbedor.android.lib.common.search.ElbedorSearchResult;

/** A search found nothing: the result, with no places, is still there. */
public class EmptySearchResultException extends Exception {

    /**
     * The search's result, kept so that onError can still use it.
     */
    private final ElbedorSearchResult result;

    public EmptySearchResultException(ElbedorSearchResult result) {
        super("nothing found");
        this.result = result;
    }

    public ElbedorSearchResult getResult() {
        return result;
    }
}
