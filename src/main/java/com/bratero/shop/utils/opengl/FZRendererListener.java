/*
 * Lets the renderer tell its host when the model has loaded.
 */
package com.bratero.shop.utils.opengl;

/**
 * Told by the renderer once the model is loaded.
 */
public interface FZRendererListener {

    void hideInfo();
}
