/*
 * Builds a failure whose message is the no-connection text from the app's resources.
 */
package com.bratero.shop.model;

import android.content.Context;

import com.bratero.shop.utils.FZTools;

/**
 * The device has no connection, or the server could not be reached.
 */
public class FZNoConnectionException extends FZException {

    private static final long serialVersionUID = 4306716410934584207L;

    public FZNoConnectionException(Context context) {
        // The string is found by its resource name through FZTools.getStringId, so the message
        // follows the app's locale.
        super(context.getString(FZTools.getStringId("fz_alert_msg_noConnection")));
    }
}
