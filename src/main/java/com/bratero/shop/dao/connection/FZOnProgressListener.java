package com.bratero.shop.dao.connection;

/**
 * Receives the progress of a transfer.
 */
public interface FZOnProgressListener {

    /** @param percent the share of the transfer done, from 0 to 100 */
    void onUpdateProgress(int percent);
}
