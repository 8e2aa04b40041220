/*
 * Shows a full-screen intro dialog with the shop's info page, fetched as HTML and rendered in a
 * web view. launch() waits 500 ms, then on the UI thread builds the dialog only when the device is
 * connected and either showing is forced or the stored preference still allows it. The with...
 * setters must run before show(), which reads their flags. show() always starts the fetch,
 * retrying every 3 seconds while the shop is undefined, but only displays the window if forced or
 * allowed. Tapping anywhere except the wait container closes it, and the don't-show button also
 * stores a false preference.
 */
package com.bratero.shop.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;

public class FZIntroDialog extends Dialog implements View.OnClickListener, FZWebServiceListener {

    private static final String LOG_TAG = FZIntroDialog.class.getSimpleName();
    private Activity activity;
    private String shopInfoUrl;
    private View dontShowButton, okButton;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Counts scheduled retries; the check retryCount <= maxRetries lets it reach 1, 2, 3, 4, so up
     * to four retries 3000 ms apart (about 12 s) before the next failure dismisses and reports a
     * connection error.
     */
    private int retryCount = 0;
    private final int maxRetries = 3;
    private final int retryDelayMs = 3000;
    private boolean hideButtons, forceShow;

    @SuppressLint("SetJavaScriptEnabled")
    public FZIntroDialog(Activity context) {
        super(context, FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "style",
                "DialogTheme"));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView("fz_intro");

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;

        ViewGroup container = (ViewGroup) findViewById("fz_wait_container");
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) container.getLayoutParams();
        boolean isSmall = FZTools.isScreenSmall(context);

        // Small screens fill the window; otherwise the container gets two thirds of the width and
        // three quarters of the height, dividing first, e.g. 1000 px wide gives 1000/3 = 333,
        // times 2 = 666.
        lp2.width = isSmall ? ViewGroup.LayoutParams.MATCH_PARENT : (displaymetrics.widthPixels / 3) * 2;
        lp2.height = isSmall ? ViewGroup.LayoutParams.MATCH_PARENT : (displaymetrics.heightPixels / 4) * 3;
        lp2.gravity = Gravity.CENTER;

        hideButtons = false;
        forceShow = false;
        activity = context;
        okButton = findViewById("fz_ok");
        dontShowButton = findViewById("fz_dontshow");
        webView = (WebView) findViewById("fz_webview");
        progressBar = (ProgressBar) findViewById("fz_progressbar");

        dontShowButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        webView.setOnClickListener(this);
        findViewById("fz_wait_container").setOnClickListener(this);
        findViewById("fz_info_container").setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }
        });

        // Resolved once; used for the request and as the base URL when the HTML is loaded.
        shopInfoUrl = FZUrlHelper.getUrl(FZUrlType.SHOP_INFO, context);
    }

    private int getId(String resName) {
        return FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "id", resName);
    }

    private View findViewById(String id) {
        return super.findViewById(getId(id));
    }

    private void setContentView(String layoutResID) {
        int res = FZTools.getResourseIdByName(BrateroShop.getAppPackageName(), "layout",
                layoutResID);
        super.setContentView(res);
    }

    private void loadShopInfo() {

        // Without a defined shop no request is sent and a delayed retry is scheduled instead.
        if (!FZShopManager.getInstance().isDefined()) {
            retryLoad();
        } else {
            new FZWebServicePost(activity, shopInfoUrl).setListener(this)
                    .addApplicationInfo(new FZApplicationInfo(activity))
                    .addLocalInfo(new FZLocaleInfo())
                    .execute();
        }
    }

    @Override
    public void show() {
        // Runs before the visibility check, so the fetch starts even when the preference keeps the
        // dialog hidden.
        loadShopInfo();

        if (forceShow || shouldShowIntro(activity)) {
            // With hideButtons both buttons and bars are gone, so only a tap on the page or the
            // info container closes the dialog.
            if (hideButtons) {
                findViewById("fz_hbar").setVisibility(View.GONE);
                findViewById("fz_vbar").setVisibility(View.GONE);
                dontShowButton.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
            }

            super.show();
        }
    }

    @Override
    public void onReceive(String response) {
        // Nothing to launch in background
    }

    @Override
    public void onReceiveUI(String response) {
        if (webView != null) {
            // Using the info URL as base lets relative links and resources in the page resolve
            // against it.
            webView.loadDataWithBaseURL(shopInfoUrl, response, "text/html", "UTF-8", "about:blank");
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(FZException ex) {
        // Any request error closes the dialog and shows the connection error dialog, as exhausting
        // the retries does.
        dismiss();
        FZTools.showConnectionErrorDialog(activity);
    }

    private void retryLoad() {
        if (retryCount <= maxRetries) {
            retryCount++;
            FZLogger.d(LOG_TAG, "Retrying " + retryCount + " times");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    FZIntroDialog.this.loadShopInfo();
                }
            }, retryDelayMs);

        } else {
            dismiss();
            FZTools.showConnectionErrorDialog(activity);
        }
    }

    @Override
    public void onClick(View v) {

        // Taps on the wait container are ignored so touching the content area keeps the dialog
        // open; every other registered view closes it.
        if (v.getId() != getId("fz_wait_container")) {

            if (v.getId() == getId("fz_dontshow")) {
                saveDontShowPreference();
            }
            dismiss();
        }
    }

    private void saveDontShowPreference() {
        // Written under the same file and key that shouldShowIntro() reads, where true is the
        // default when nothing is stored.
        SharedPreferences settings = activity.getSharedPreferences("FZ_INTRO_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FZ_SHOW_INTRO", false);
        editor.commit();
    }

    private static boolean shouldShowIntro(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("FZ_INTRO_INFO", Context.MODE_PRIVATE);
        return settings.getBoolean("FZ_SHOW_INTRO", true);
    }

    /**
     * Hides the intro dialog buttons.
     */
    private FZIntroDialog withHiddenButtons() {
        hideButtons = true;
        return this;
    }

    private FZIntroDialog withForcedShow() {
        forceShow = true;
        return this;
    }

    public static void launch(FZActivity activity) {
        launch(activity, false, false);
    }

    public static void launchForced(FZActivity activity) {
        launch(activity, false, true);
    }

    /**
     * Shows the intro dialog after a short delay, if connected and allowed.
     */
    public static void launch(final FZActivity activity, final boolean hideButtons,
            final boolean force) {

        // The 500 ms delay runs on the caller's looper, and runOnUiThread then makes sure the
        // dialog is built on the UI thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Connectivity and the preference are checked after the delay, not when
                        // launch() was called.
                        if (FZTools.isConnected(activity)
                                && (force || shouldShowIntro(activity))) {

                            FZIntroDialog dg = new FZIntroDialog(activity);
                            if (hideButtons) {
                                dg.withHiddenButtons();
                            }
                            if (force) {
                                dg.withForcedShow();
                            }
                            dg.show();
                        }
                    }
                });
            }
        }, 500L);
    }

    @Override
    public void dismiss() {
        try {
            // Exceptions from dismissing are swallowed, so the retry and error paths can call this
            // in any state.
            super.dismiss();
        } catch (Exception e) {
        }
    }
}
