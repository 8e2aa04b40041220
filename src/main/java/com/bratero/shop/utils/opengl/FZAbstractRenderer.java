package com.bratero.shop.utils.opengl;

import android.opengl.GLSurfaceView;

/**
 * A renderer of the model that the user turns by touch.
 */
public abstract class FZAbstractRenderer implements GLSurfaceView.Renderer {

    /** The rotation to apply on the next frame, about the model's Y and X axes. */
    public abstract void setTouchedDelta(float x, float y);

    /** While touched, the model does not spin by itself. */
    public abstract void setObjectTouched(boolean value);

    /** Releases the model and the scene. */
    public abstract void unload();
}
