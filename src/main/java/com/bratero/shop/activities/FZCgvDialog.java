package com.bratero.shop.activities;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;

/**
 * Dialogs with the display of the Terms & Conditions.
 * 
 */
public class FZCgvDialog extends FZDialog implements FZWebServiceListener {

    private WebView webView;
    private View progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    public FZCgvDialog(FZActivity activity) {
        super(activity);

        setContentView("fz_cgv");
        setWindowTitle(getString("fz_navbar_title_cgv"));

        progressBar = findViewById("fz_progressbar");
        webView = (WebView) findViewById("fz_cgv");

        // JavaScript runs in the returned HTML. No-cache mode fetches the terms fresh each time.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // There is no action for the next button so make it invisible.
        findViewById("fz_next_btn").setVisibility(View.INVISIBLE);

        final String url = FZUrlHelper.getUrl(FZUrlType.ORDER_CGV, _activity);

        // The request starts in the constructor, so the terms load while the dialog is being
        // shown.
        new FZWebServicePost(_activity, url).setListener(this)
                .addApplicationInfo(new FZApplicationInfo(_activity))
                .addLocalInfo(new FZLocaleInfo())
                .execute();
    }

    @Override
    public void onReceive(String response) {
        // Nothing to receive outside UI thread.
    }

    @Override
    public void onReceiveUI(String response) {
        // The response body is the HTML page itself, loaded as it is, not as URL-encoded data.
        webView.loadDataWithBaseURL(null, response, "text/html", "UTF-8", null);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError(FZException ex) {
        // Hides the spinner, then the base class shows the error message.
        progressBar.setVisibility(View.GONE);
        super.onError(ex);
    }
}
