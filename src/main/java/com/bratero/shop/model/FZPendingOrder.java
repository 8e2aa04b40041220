/*
 * Holds the id and upload token of an order the server took, and the zip file attached to it
 * afterwards.
 */
package com.bratero.shop.model;

import java.io.File;

/**
 * An order the server has taken, waiting for its upload: read from the order-new response.
 */
public class FZPendingOrder {

    private int id;
    private String uploadToken;
    /**
     * Transient, so serialization skips it; the caller sets it after the order is read.
     */
    private transient File file;

    public int getId() {
        return id;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isEmpty() {
        // Empty when the id is not positive or the token is null or empty; for example, id 0 is
        // empty.
        return id <= 0 || uploadToken == null || uploadToken.equals("");
    }
}
