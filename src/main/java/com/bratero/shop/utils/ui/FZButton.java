/*
 * Sets the plug-in's shared typeface on each button, in both constructors.
 */
package com.bratero.shop.utils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.bratero.shop.manager.FZTypeFaceManager;

/**
 * A Button of the plug-in's layouts, in its condensed bold font once that is loaded.
 */
public class FZButton extends Button {

    public FZButton(Context context) {
        super(context);
        applyTypeface();
    }

    public FZButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        // The typeface may still be null before it is loaded. The button then keeps its default
        // font, and it is not updated later.
        Typeface typeface = FZTypeFaceManager.getInstance().getHelvetica();
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
