/*
 * Holds the error text of a server response, which hasError tests.
 */
package com.bratero.shop.model;

/**
 * An error answered by the server: every response body is first read as this class.
 */
public class FZError {

    private String error;

    public FZError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public boolean hasError() {
        // Both null and "" mean no error.
        return error != null && !error.equals("");
    }
}
