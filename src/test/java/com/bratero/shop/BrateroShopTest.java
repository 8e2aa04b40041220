/*
 * Robolectric tests that start the shop through ExampleHostActivity or BrateroShop against the
 * local ShopServer. They record, through a listener, each FZResourceState the resource manager
 * reports. The tests cover a successful start, an unknown store's error dialog, and the retry
 * dialogs that follow a stopped server. Each test first resets the server and the singletons, so
 * the recorded states belong to that test alone.
 */
package com.bratero.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bratero.shop.activities.FZProductSelectActivity;
import com.bratero.shop.example.ExampleHostActivity;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZResourceState;
import com.bratero.shop.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrateroShopTest {

    /**
     * Holds every state reported during one test, in order.
     */
    private final List<FZResourceState> states = new ArrayList<FZResourceState>();

    @Before
    public void startServer() throws Exception {
        ShopTestSupport.startServer();
        // The listener is registered after startServer has cleared the manager singletons, so it
        // listens to the manager this test uses.
        FZResourceManager.getInstance().addListener(states::add);
    }

    private static ExampleHostActivity host(String store, String token, String products) {
        Intent intent = new Intent().putExtra(ExampleHostActivity.EXTRA_STORE, store)
                .putExtra(ExampleHostActivity.EXTRA_TOKEN, token).putExtra(ExampleHostActivity.EXTRA_PRODUCTS, products);
        // setup() runs the host through create, start and resume with the three extras, which is
        // where it starts the shop.
        return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theHostStartsTheShopWithItsProducts() {
        ExampleHostActivity host = host(ShopTestSupport.STORE, ShopTestSupport.TOKEN, "products/all");

        assertEquals(FZProductSelectActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Both waits pump the main looper, because the shop's requests answer on it.
        ShopTestSupport.waitFor("the shop", () -> host.shop.isShopInitialized());
        ShopTestSupport.waitFor("the products", () -> FZResourceManager.getInstance().getState() == FZResourceState.LOADED);
        // There are exactly two states, so no error came between LOADING and LOADED.
        assertEquals(List.of(FZResourceState.LOADING, FZResourceState.LOADED), states);
        assertEquals("Rocket", FZResourceManager.getInstance().getResources().get(1).get3DModelName());
        // The resource path is the server URL joined with the file's path, as serverUrl builds it.
        assertEquals(ShopTestSupport.serverUrl("files/rocket.zip"), FZResourceManager.getInstance().getResources().get(1).getPath());
    }

    @Test
    public void anUnknownStoreShowsTheServersErrorOnTheHost() {
        // The server rejects this store, and its error message reaches the host as an alert
        // dialog.
        ExampleHostActivity host = host("no-such-store", "x", "products/all");

        ShopTestSupport.waitFor("the error", () -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Unknown shop or token", shadowOf(latestDialog()).getMessage().toString());
        // A rejected start leaves the shop uninitialized.
        assertFalse(host.shop.isShopInitialized());
    }

    @Test
    public void aLostConnectionOffersARetryThatLoadsTheShop() throws Exception {
        // The server is stopped before the host starts, so both the shop's start and the product
        // list fail to connect.
        ShopServer.stop();
        ExampleHostActivity host;
        try {
            host = host(ShopTestSupport.STORE, ShopTestSupport.TOKEN, "products/all");
            ShopTestSupport.waitFor("the retry dialog", () -> latestDialog() != null
                    && host.getString(R.string.fz_alert_msg_errorShopProductsConnectRequired)
                            .equals(shadowOf(latestDialog()).getMessage().toString()));
        } finally {
            // The restart is in finally, so later tests find the server up even when the wait
            // times out.
            ShopServer.start(ShopTestSupport.serverPort());
        }
        // The shop's load offered its retry last: the product list's failure came first.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShopTestSupport.waitFor("the shop after the retry", () -> host.shop.isShopInitialized());
    }

    @Test
    public void aProductListThatFailsOffersToLoadItAgain() throws Exception {
        // The shop starts while the server is up, so only the product list meets the stopped
        // server.
        BrateroShop shop = ShopTestSupport.initShop(Robolectric.buildActivity(Activity.class).setup().get());
        ShopServer.stop();
        try {
            shop.setDistantResources(ShopTestSupport.serverUrl("products/all"));
            ShopTestSupport.waitFor("the retry dialog", () -> latestDialog() != null);
        } finally {
            ShopServer.start(ShopTestSupport.serverPort());
        }
        // The failed list leaves the manager in LOADING_ERROR until the retry.
        assertEquals(FZResourceState.LOADING_ERROR, FZResourceManager.getInstance().getState());

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShopTestSupport.waitFor("the products", () -> FZResourceManager.getInstance().getState() == FZResourceState.LOADED);
        // The retry passes through LOADING again, so the listener sees both the failed attempt and
        // the retried one.
        assertEquals(List.of(FZResourceState.LOADING, FZResourceState.LOADING_ERROR, FZResourceState.LOADING,
                FZResourceState.LOADED), states);
        assertEquals(3, FZResourceManager.getInstance().getResources().size());
    }

    @Test
    public void localResourcesAreLoadedAtOnce() {
        List<FZ3DResource> mine = List.of(new FZ3DResource("Vase", "/sdcard/vase.zip", "/sdcard/vase.png"));

        // setResources on local files needs no server, and the states are already there without
        // any wait.
        new BrateroShop().setResources(mine);

        assertEquals(List.of(FZResourceState.LOADING, FZResourceState.LOADED), states);
        // A list of one resource makes hasSingleResource true.
        assertTrue(FZResourceManager.getInstance().hasSingleResource());
        assertEquals(mine, FZResourceManager.getInstance().getResources());
    }
}
