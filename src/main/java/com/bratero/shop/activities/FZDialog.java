/*
 * Base for the shop's dialogs: it applies the DialogTheme style and resolves layouts, strings, ids
 * and drawables by name in the host app's package through FZTools, so subclasses pass resource
 * names instead of generated ids. It keeps the owning activity for strings and messages. Its
 * default reaction to a failed web service call is to show the exception message. It sets the logo
 * after each show().
 */
package com.bratero.shop.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.model.FZException;
import com.bratero.shop.utils.FZTools;

/**
 * Basic dialog class.
 * 
 */
public abstract class FZDialog extends Dialog implements FZWebServiceListener {

    protected FZActivity _activity;

    public FZDialog(FZActivity activity) {
        super(activity, FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "style",
                "DialogTheme"));

        _activity = activity;

        // Resizing for the soft keyboard keeps form fields visible while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void show() {
        super.show();

        FZTools.setLogo(_activity, findViewById(getId("fz_logo")));
    }

    protected void setWindowTitle(String title) {
        setViewText(getId("fz_window_title"), title);
    }

    protected void setWindowTitle(int titleStringId) {
        setWindowTitle(_activity.getString(titleStringId));
    }

    protected void setNextButton(int stringId) {
        setViewText(getId("fz_next_btn"), _activity.getString(stringId));
    }

    protected void setNextButtonListener(View.OnClickListener listener) {
        View v = findViewById(getId("fz_next_btn"));
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    private void setViewText(int resId, String text) {
        final View view = findViewById(resId);
        // Missing views and views that are not TextViews are skipped, so layouts without a title
        // or next button need no special case.
        if (view != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    protected void showMessage(int message) {
        FZTools.showMessage(_activity, message);
    }

    @Override
    public void onError(FZException ex) {
        // Subclasses such as the CGV dialog hide their progress bar first, then call this.
        FZTools.showMessage(_activity, ex.getMessage());
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Uses the focused view's window token, so a view must hold focus when this is called.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    // Util methods
    protected void setContentView(String layoutResID) {
        int res = FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "layout",
                layoutResID);
        super.setContentView(res);
    }

    protected String getString(String name) {
        return _activity.getString(getStringId(name));
    }

    protected int getStringId(String resName) {
        return FZTools
                .getResourseIdByName(BrateroShop.getAppPackageName(), "string", resName);
    }

    protected int getId(String resName) {
        return FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "id", resName);
    }

    protected int getLayout(String resName) {
        return FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "layout", resName);
    }

    protected int getDrawable(String resName) {
        return FZTools
                .getResourseIdByName(BrateroShop.getAppPackageName(), "drawable", resName);
    }

    protected View findViewById(String id) {
        return super.findViewById(getId(id));
    }
}
