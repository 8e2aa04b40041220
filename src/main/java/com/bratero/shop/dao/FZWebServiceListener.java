package com.bratero.shop.dao;

import com.bratero.shop.model.FZException;

/**
 * Receives the outcome of a web service call.
 */
public interface FZWebServiceListener {

    /** The response body, on the worker thread, before {@link #onReceiveUI(String)}. */
    void onReceive(String response);

    /** The response body, on the UI thread. */
    void onReceiveUI(String response);

    /** The call failed or the server answered an error, on the UI thread. */
    void onError(FZException ex);
}
