/*
 * Tests the product selection screen as the example host opens it. openShop builds
 * ExampleHostActivity with a product-list path, takes the intent the host started, builds
 * FZProductSelectActivity from it and waits for the shop. Helpers map a product index to a pager
 * page and slot, and simulate horizontal swipes with touch events. The tests cover choosing a
 * product and moving on to its size, paging and the arrows, moving the highlight, opening the size
 * screen at once for a single product, retrying without a shop, a list that fails to load, and the
 * cleanup done on finish.
 */
package com.bratero.shop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.R;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.example.ExampleHostActivity;
import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZCartLine;
import com.bratero.shop.utils.ui.FZHorizontalPager;
import com.bratero.shop.utils.ui.FZImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** Two previews a page: 400 px wide, a preview slot is 175 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h600dp-mdpi")
public class FZProductSelectActivityTest {

    /**
     * Kept in a field so the tests can wait on the host's shop state.
     */
    private ExampleHostActivity host;

    @Before
    public void startServer() throws Exception {
        ShopTestSupport.startServer();
    }

    /** The product screen as show() opens it for the example host, its products on the pager. */
    private FZProductSelectActivity openShop(String products) {
        // The extra chooses which product list the host loads; the tests use all, single and
        // missing.
        host = Robolectric.buildActivity(ExampleHostActivity.class,
                new Intent().putExtra(ExampleHostActivity.EXTRA_PRODUCTS, products)).setup().get();
        Intent started = shadowOf(host).getNextStartedActivity();
        // Started activities are kept for the whole test: this drops the host's start.
        shadowOf(host).getNextStartedActivityForResult();
        // Built from the host's own intent, so the screen receives whatever extras the host put in
        // it.
        FZProductSelectActivity screen = Robolectric.buildActivity(FZProductSelectActivity.class, started).setup().get();
        ShopTestSupport.waitFor("the shop", () -> host.shop.isShopInitialized());
        return screen;
    }

    /** The preview of the product at index. */
    static View preview(FZProductSelectActivity screen, int index) {
        // The number of previews per page is read from the first page, so this mapping is only
        // right when that page is full.
        ViewGroup pager = screen.findViewById(R.id.fz_select_pager);
        int perPage = ((ViewGroup) pager.getChildAt(0)).getChildCount();
        // For example, index 2 with 2 previews per page gives page 1, slot 0.
        return slot(screen, index / perPage, index % perPage);
    }

    private static View slot(FZProductSelectActivity screen, int page, int slot) {
        FZHorizontalPager pager = screen.findViewById(R.id.fz_select_pager);
        return ((ViewGroup) pager.getChildAt(page)).getChildAt(slot);
    }

    /** Whether the pager's first page is built and its first preview loaded. */
    private static boolean firstPreviewLoaded(FZProductSelectActivity screen) {
        FZHorizontalPager pager = screen.findViewById(R.id.fz_select_pager);
        // The page count is checked first, so the slot lookup is never made before a page exists.
        return pager.getChildCount() > 0 && ((FZImage) slot(screen, 0, 0).findViewById(R.id.fz_preview_image)).isLoaded();
    }

    /**
     * Sends a down at fromX, four evenly spaced moves 20 ms apart, then an up at toX 100 ms after
     * the start; from 350 to 50 the moves land at 275, 200, 125 and 50, all at y = 100.
     */
    private static void swipe(View pager, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 4; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void theUserPicksAProductAndGoesOnToItsSize() {
        FZProductSelectActivity screen = openShop("products/all");
        ShopTestSupport.waitFor("the previews", () -> firstPreviewLoaded(screen));

        // The logo comes from the host's drawable, not from a shop resource.
        assertEquals(R.drawable.host_logo,
                shadowOf(((ImageView) screen.findViewById(R.id.fz_logo)).getDrawable()).getCreatedFromResId());
        View next = screen.findViewById(R.id.fz_next_btn);
        // Pressing next with nothing selected starts no screen.
        next.performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // The swipe moves to page 1, whose only preview is Castle.
        swipe(screen.findViewById(R.id.fz_select_pager), 350, 50);
        slot(screen, 1, 0).performClick();
        next.performClick();

        ShadowActivity.IntentForResult size = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FZSizeSelectActivity.class.getName(), size.intent.getComponent().getClassName());
        // The size screen is opened for a result with request code 666.
        assertEquals(666, size.requestCode);
        assertEquals("Castle", FZResourceManager.getInstance().getSelectedResource().get3DModelName());

        // A shorter list replaces the one that the choice was made in.
        new BrateroShop().setResources(List.of(new FZ3DResource("Vase", "vase.zip", "vase.png")));
        assertNull(FZResourceManager.getInstance().getSelectedResource());
    }

    @Test
    public void pagesHoldTwoPreviewsTheLastOnePartlyAndTheArrowsFollowThePage() {
        FZProductSelectActivity screen = openShop("products/all");
        ShopTestSupport.waitFor("the products", () -> screen.findViewById(R.id.fz_progressbar).getVisibility() == View.GONE);
        FZHorizontalPager pager = screen.findViewById(R.id.fz_select_pager);
        View left = screen.findViewById(R.id.fz_arrow_left);
        View right = screen.findViewById(R.id.fz_arrow_right);

        // Three products give a first page of 2 previews and a second page of 1.
        assertEquals(2, pager.getChildCount());
        assertEquals(2, ((ViewGroup) pager.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) pager.getChildAt(1)).getChildCount());
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        // On the last page the left arrow appears and the right arrow hides.
        swipe(pager, 350, 50);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        // Past the last page there is none.
        swipe(pager, 350, 50);
        assertEquals(View.GONE, right.getVisibility());

        swipe(pager, 50, 350);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void tappingAnotherPreviewMovesTheHighlight() {
        FZProductSelectActivity screen = openShop("products/all");
        ShopTestSupport.waitFor("the products", () -> screen.findViewById(R.id.fz_progressbar).getVisibility() == View.GONE);
        View robot = slot(screen, 0, 0);
        View rocket = slot(screen, 0, 1);

        // The highlight is a colour filter on the name's background, together with the image's
        // selected state.
        robot.performClick();
        assertNotNull(robot.findViewById(R.id.fz_preview_name).getBackground().getColorFilter());
        rocket.performClick();

        // Selecting another preview removes both marks from the first.
        assertNull(robot.findViewById(R.id.fz_preview_name).getBackground().getColorFilter());
        assertNotNull(rocket.findViewById(R.id.fz_preview_name).getBackground().getColorFilter());
        assertFalse(robot.findViewById(R.id.fz_preview_image).isSelected());
        assertTrue(rocket.findViewById(R.id.fz_preview_image).isSelected());
    }

    @Test
    public void aSingleProductOpensItsSizeAtOnce() {
        FZProductSelectActivity screen = openShop("products/single");
        // With one product the size screen opens without any tap; peek leaves the record in place
        // for the assertion below.
        ShopTestSupport.waitFor("the size screen", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        assertEquals(FZSizeSelectActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void nextWithoutTheShopOffersToTryAgain() {
        FZProductSelectActivity screen = openShop("products/all");
        ShopTestSupport.waitFor("the products", () -> screen.findViewById(R.id.fz_progressbar).getVisibility() == View.GONE);
        // Clears FZShopManager's static instance to simulate a screen that has lost its shop.
        ShopTestSupport.setStatic(FZShopManager.class, "instance", null);
        slot(screen, 0, 0).performClick();

        screen.findViewById(R.id.fz_next_btn).performClick();

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.fz_alert_msg_errorShopProductsConnectRequired),
                shadowOf(retry).getMessage().toString());
        // Restores a shop with one 3D component before retrying, so the retry can succeed.
        FZShopManager.getInstance().setShop("{\"shop\":{\"id\":42,\"components\":[{\"is3DObject\":true,\"componentComputed\":[]}]}}");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the retry that the button posts, and the retry opens the size screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FZSizeSelectActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aListThatFailsToLoadShowsItsMessageWhoseOkClosesTheScreen() throws Exception {
        // The missing list fails to load, and the wait matches on the message because other alerts
        // may appear first.
        FZProductSelectActivity screen = openShop("products/missing");
        ShopTestSupport.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && screen.getString(R.string.fz_alert_msg_errorShopProductsConnectRequired)
                        .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // Pressing OK on that message closes the product screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void finishingClearsTheCacheTheFolderAndTheCart() throws Exception {
        FZProductSelectActivity screen = openShop("products/all");
        ShopTestSupport.waitFor("a preview", () -> firstPreviewLoaded(screen));
        // The loaded preview leaves its image in the cache folder.
        assertTrue(new File(FZFileManager.getCacheFolderPath(), "robot.png").isFile());
        // Adds a cart line so the test can show that finish empties the cart.
        FZCartManager.getCart().addCartLine(new FZCartLine());

        // Finishing deletes the whole cache folder and empties the cart.
        screen.finish();

        assertFalse(new File(FZFileManager.getCacheFolderPath()).exists());
        assertTrue(FZCartManager.getCart().isEmpty());
    }
}
