/*
 * Sets the typeface that FZTypeFaceManager's getHandsean returns, only at construction, and keeps
 * the default when it is null. A view built before the font exists never picks it up later.
 */
package com.bratero.shop.utils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bratero.shop.manager.FZTypeFaceManager;

/**
 * A TextView of the plug-in's layouts, in its hand-written font once that is loaded.
 */
public class FZTextView extends TextView {

    public FZTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public FZTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        Typeface typeface = FZTypeFaceManager.getInstance().getHandsean();
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
