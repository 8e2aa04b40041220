/*
 * Exercises FZIntroDialog on a bare FZActivity host under Robolectric, with the test shop server
 * running and BrateroShop's package name set before each screen is built. Each test either loads
 * the shop or leaves it unloaded, shows the dialog, then drives the main looper and inspects the
 * WebView's last loaded page, the buttons and whether the dialog is still showing. The tests cover
 * the normal welcome page, the "don't show" choice outliving the dialog instance unless launch is
 * forced, and the retry-then-error path when no shop is available.
 */
package com.bratero.shop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.R;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FZIntroDialogTest {

    /** A plug-in screen with no content of its own. */
    public static class HostScreen extends FZActivity {
    }

    /**
     * Rebuilt by openAScreen before every test, so no dialog state is carried between tests
     * through the host.
     */
    private HostScreen activity;

    @Before
    public void openAScreen() throws Exception {
        ShopTestSupport.startServer();
        // Set before the screen is built so the value is already in place while the activity
        // starts.
        ShopTestSupport.setStatic(BrateroShop.class, "appPackageName", "com.bratero.shop");
        activity = Robolectric.buildActivity(HostScreen.class).setup().get();
    }

    private void loadShop() {
        ShopTestSupport.initShop(activity);
    }

    /**
     * Returns the last loadDataWithBaseURL record of the dialog's WebView; it stays null until the
     * dialog has loaded a page, which is what the waits poll for.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(FZIntroDialog dialog) {
        return shadowOf((WebView) dialog.findViewById(R.id.fz_webview)).getLastLoadDataWithBaseURL();
    }

    @Test
    public void theIntroShowsTheShopsPageAndOkClosesIt() {
        loadShop();
        FZIntroDialog intro = new FZIntroDialog(activity);

        intro.show();
        // The page arrives asynchronously after show(), so the assertions below must wait for it.
        ShopTestSupport.waitFor("the page", () -> page(intro) != null);

        assertTrue(page(intro).data.contains("Welcome to the demo shop"));
        // The page is loaded against the shop-info URL for this activity as its base.
        assertEquals(FZUrlHelper.getUrl(FZUrlType.SHOP_INFO, activity), page(intro).baseUrl);
        // The progress bar is hidden once the page is in.
        assertEquals(View.GONE, intro.findViewById(R.id.fz_progressbar).getVisibility());
        intro.findViewById(R.id.fz_ok).performClick();
        assertFalse(intro.isShowing());
    }

    @Test
    public void dontShowClosesItAndKeepsItClosedUnlessForced() {
        loadShop();
        FZIntroDialog intro = new FZIntroDialog(activity);
        intro.show();
        intro.findViewById(R.id.fz_dontshow).performClick();
        assertFalse(intro.isShowing());

        // A fresh instance also refuses to show, so the "don't show" choice is kept outside the
        // dialog object.
        FZIntroDialog again = new FZIntroDialog(activity);
        again.show();
        assertFalse(again.isShowing());
        FZIntroDialog.launch(activity);
        // Idling a full second lets any delayed work posted by launch run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The forced launch shows the dialog despite the stored choice, but without the OK and
        // "don't show" buttons.
        FZIntroDialog.launch(activity, true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FZIntroDialog forced = (FZIntroDialog) ShadowDialog.getLatestDialog();
        assertTrue(forced.isShowing());
        assertEquals(View.GONE, forced.findViewById(R.id.fz_ok).getVisibility());
        assertEquals(View.GONE, forced.findViewById(R.id.fz_dontshow).getVisibility());
    }

    @Test
    public void itRetriesWhileTheShopIsNotLoadedThenGivesUp() {
        // loadShop is skipped here, so the dialog never finds a loaded shop.
        FZIntroDialog intro = new FZIntroDialog(activity);

        intro.show();
        // Four retries, three seconds apart, then it gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11900));
        // 11.9 s is just under 4 × 3 s = 12 s, so the last retry has not yet failed and the dialog
        // is still up.
        assertTrue(intro.isShowing());
        // Another 200 ms moves the clock past the 12 s mark, where the dialog gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertFalse(intro.isShowing());
        // Giving up dismisses the dialog and raises an alert carrying the connection-error string.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.fz_alert_title_errorConnect),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
