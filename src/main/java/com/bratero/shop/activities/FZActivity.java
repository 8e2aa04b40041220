package com.bratero.shop.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.utils.FZTools;

/**
 * Represents an activity in the shop plugin.
 */
public abstract class FZActivity extends Activity {

    /** The Constant REQUEST_CODE. */
    public static final int REQUEST_CODE      = 666;

    /** The Constant RESULT_FINISH. */
    public static final int RESULT_FINISH     = 666;

    /** The Resource manager which contains the configuration of the server and 
     * the local resource. */
    protected FZResourceManager     _resManager;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any setContentView call, so subclasses must call super.onCreate()
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        _resManager = FZResourceManager.getInstance();
    }

    /**
     * Sets the content view from the layout name.
     *
     * @param layoutResID
     *            the layout name
     */
    protected void setContentView(String layoutResID) {
        // Looks the layout up by name in the host application package, so initWithStoreIdentifier
        // must have run first.
        int res = FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "layout", layoutResID);
        super.setContentView(res);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        FZTools.setLogo(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#setTitle(java.lang.CharSequence)
     */
    @Override
    public void setTitle(CharSequence title) {
        // The title is also written into the layout's own title view, if one exists. A null title
        // throws here.
        setViewText(getId("fz_window_title"), title.toString());
        super.setTitle(title);
    }

    /**
     * Set the text of the view with the given id.
     *
     * @param id the id of the view
     * @param text the new text of the view
     */
    private void setViewText(int id, String text) {
        View v = findViewById(id);
        // A missing view or a view that is not a TextView is skipped silently.
        if (v != null && v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    /**
     * Show next button.
     *
     * @param visible the visibility
     * @return the view
     */
    protected View showNextButton(boolean visible) {
        View next = findViewById(getId("fz_next_btn"));

        if (next != null) {
            // INVISIBLE keeps the button's space in the layout, so the other views do not shift.
            next.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        // Returns null when the current layout has no next button.
        return next;
    }

    /**
     * Sets the next button.
     *
     * @param listener the click listener
     */
    protected void setNextButton(View.OnClickListener listener) {
        // Setting a listener also makes the button visible.
        View next = showNextButton(true);
        if (next != null) {
            next.setOnClickListener(listener);
        }
    }

    /**
     * Gets the resource manager.
     *
     * @return the resource manager
     */
    protected FZResourceManager getResourceManager() {
        return _resManager;
    }

    /**
     * Gets the string.
     *
     * @param resName the resource id name of the string
     * @return the string
     */
    protected String getString(String resName) {
        // Resolves the string by resource name instead of by id.
        return super.getString(getStringId(resName));
    }

    /**
     * Get the string resource ID
     *
     * @param resName the res name
     * @return the string id
     */
    protected int getStringId(String resName) {
        return FZTools.getStringId(resName);
    }

    /**
     * Get the resource ID of the object
     *
     * @param resName the name of the object
     * @return the id
     */
    protected int getId(String resName) {
        return FZTools.getId(resName);
    }

    /**
     * Get the layout resource ID for this resource Name
     *
     * @param resName the layout resource name
     * @return the layout resource id
     */
    protected int getLayout(String resName) {
        return FZTools.getLayout(resName);
    }

    /**
     * Get the drawable resource ID for this resource Name
     *
     * @param resName the drawable resource name
     * @return the drawable resource id
     */
    protected int getDrawable(String resName) {
        return FZTools.getDrawable(resName);
    }

    /**
     * Find a view with a resource id name
     *
     * @param id the id resource name
     * @return the view
     */
    protected View findViewById(String id) {
        // Resolves the view by resource name. It returns null if the view is not in the current
        // layout.
        return super.findViewById(getId(id));
    }
}
