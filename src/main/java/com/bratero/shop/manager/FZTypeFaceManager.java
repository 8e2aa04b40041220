/*
 * Loads two fonts from the app's assets on a background thread started by init, and hands them out
 * to callers.
 */
package com.bratero.shop.manager;

import android.content.Context;
import android.graphics.Typeface;

import com.bratero.shop.utils.FZConstants;

public class FZTypeFaceManager {

	// Written by the loading thread, read on the UI thread.
	private volatile Typeface handseanTypeface;
	private volatile Typeface helveticaTypeface;
	private static FZTypeFaceManager instance;

	public static FZTypeFaceManager getInstance() {
		if (instance == null)
			instance = new FZTypeFaceManager();
		return instance;
	}

	private FZTypeFaceManager() {
	}

	public void init(final Context context) {
		// init returns at once. A second call starts another thread that loads both fonts again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handseanTypeface = Typeface.createFromAsset(context.getAssets(), FZConstants.FONT_Handsean);
				helveticaTypeface = Typeface.createFromAsset(context.getAssets(), FZConstants.FONT_HelveticaNeue);
			}
		}).start();
	}

	/**
	 * Returns null until the loading thread has finished, and always returns null if init was
	 * never called.
	 */
	public Typeface getHandsean() {
		return handseanTypeface;
	}

	public Typeface getHelvetica() {
		return helveticaTypeface;
	}

}
