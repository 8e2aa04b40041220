/*
 * Covers the path from validating a cart, through the upload dialog, to the payment screen, with
 * ShopServer acting as the backend. Before each test the server is started and account ANN is
 * registered with one address and signed in. The payment tests share openPayment, which seeds a
 * shop, registers an already-uploaded order on the server and hands it to FZPaymentActivity
 * through its static setter before building the screen. followThePage plays the WebView's role by
 * passing the page's first link to the screen's WebViewClient, and click presses a button on the
 * newest alert. Both helpers then idle the main looper so that posted work runs before the
 * assertions.
 */
package com.bratero.shop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bratero.shop.R;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.example.ExampleHostActivity;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZPendingOrder;
import com.bratero.shop.server.ShopServer;
import com.bratero.shop.utils.ui.FZImage;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Pins the screen size and density that every screen in these tests lays out against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class FZOrderAndPaymentTest {

    /**
     * Uses the same account name as FZCartActivityTest, whose signIn() this class calls, so the
     * server account and the signed-in user match.
     */
    private static final String ANN = FZCartActivityTest.ANN;

    @Before
    public void signIn() throws Exception {
        ShopTestSupport.startServer();
        // Registers the account before signing in, so the sign-in has something to match.
        ShopServer.addAccount(ANN, "secret");
        ShopServer.addAddress(ANN, "Paris", 1);
        FZCartActivityTest.signIn();
    }

    /**
     * Reads the text of a TextView on the given screen by its id.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the message of the most recently shown alert; the tests call it only after an alert
     * is expected.
     */
    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void validatingOrdersUploadsTheModelsAndOpensThePayment() throws Exception {
        // The example host starts the product screen itself, and its intent is taken here to build
        // that screen.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Intent started = shadowOf(host).getNextStartedActivity();
        // Drains the host's for-result record so that later for-result checks see only the screens
        // opened in this test.
        shadowOf(host).getNextStartedActivityForResult();
        FZProductSelectActivity products = Robolectric.buildActivity(FZProductSelectActivity.class, started).setup().get();
        // Both conditions are needed: the shop must be initialised and the product list must have
        // finished loading.
        ShopTestSupport.waitFor("the products", () -> host.shop.isShopInitialized()
                && products.findViewById(R.id.fz_progressbar).getVisibility() == View.GONE);
        FZProductSelectActivityTest.preview(products, 0).performClick();
        products.findViewById(R.id.fz_next_btn).performClick();
        // The size screen's intent is kept so its result can be delivered back to the product
        // screen at the end.
        ShadowActivity.IntentForResult sizeIntent = shadowOf(products).getNextStartedActivityForResult();
        FZSizeSelectActivity size = FZSizeSelectActivityTest.buildSize(sizeIntent.intent);
        FZCartActivity cart = FZSizeSelectActivityTest.sizeFourInTheCart(size);
        View row = ((ViewGroup) cart.findViewById(R.id.fz_cart_container)).getChildAt(0);
        // Validation is only triggered after the cart row's image has finished loading.
        ShopTestSupport.waitFor("the cart's preview", () -> ((FZImage) row.findViewById(R.id.fz_cart_line_image)).isLoaded());

        cart.findViewById(R.id.fz_btn_validate).performClick();
        // The cart finishes itself once the upload is complete, so its finishing marks the end of
        // the flow.
        ShopTestSupport.waitFor("the upload", () -> cart.isFinishing());

        FZOrderDialog upload = (FZOrderDialog) ShadowDialog.getLatestDialog();
        // At the end the upload dialog reads 100% and shows the processing label.
        assertEquals("100%", ((TextView) upload.findViewById(R.id.fz_percent)).getText().toString());
        assertEquals(cart.getString(R.string.fz_label_processing),
                ((TextView) upload.findViewById(R.id.fz_upload_progress_info)).getText().toString());
        // The cart finishes with 666, the same value the product screen uses as its request code
        // for the size screen.
        assertEquals(666, shadowOf(cart).getResultCode());
        ShopServer.Order order = ShopServer.orders().get(0);
        // The order's form fields are checked one by one against what the server received.
        assertEquals("42", order.fields.get("order[shop_id]"));
        assertEquals("USD", order.fields.get("order[currency_code]"));
        assertEquals(String.valueOf(ShopServer.addresses(ANN).get(0).get("id")), order.fields.get("order[address_id]"));
        // Discounts are sent with two decimals, while the totals below use a single decimal.
        assertEquals("20.00", order.fields.get("order[percent_discount]"));
        assertEquals("50.00", order.fields.get("order[shipping_percent_discount]"));
        // One line at a unit price of 20.0 and quantity 1 gives a base of 20.0; adding shipping
        // 8.0 gives total_all 28.0.
        assertEquals("20.0", order.fields.get("order[total_base]"));
        assertEquals("8.0", order.fields.get("order[total_shipping_base]"));
        assertEquals("28.0", order.fields.get("order[total_all]"));
        assertEquals("202", order.fields.get("order[lines][0][component_computed_id]"));
        assertEquals("1", order.fields.get("order[lines][0][quantity]"));
        assertEquals("20.0", order.fields.get("order[lines][0][unit_price]"));
        assertEquals("8.0", order.fields.get("order[lines][0][shipping_unit_price]"));
        assertEquals("Robot, size 4.0 cm", order.fields.get("order[lines][0][label]"));
        assertEquals("robot.zip", order.fields.get("order[lines][0][game_base_file]"));
        assertEquals("robot.png", order.fields.get("order[lines][0][game_control_file]"));
        // Unzips the uploaded body and collects the entry names.
        Set<String> uploaded = new HashSet<String>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(order.upload))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                uploaded.add(e.getName());
            }
        }
        // The archive holds exactly the two files named in the line's game_base_file and
        // game_control_file fields.
        assertEquals(Set.of("robot.zip", "robot.png"), uploaded);

        // Back on the product screen, the system hands it the size screen's result.
        shadowOf(products).receiveResult(sizeIntent.intent, android.app.Activity.RESULT_CANCELED, null);
        // Once the result arrives, the product screen opens the payment screen and finishes
        // itself.
        assertEquals(FZPaymentActivity.class.getName(),
                shadowOf(products).getNextStartedActivity().getComponent().getClassName());
        assertTrue(products.isFinishing());
    }

    /** The payment screen as the product screen opens it, for an uploaded order. */
    private FZPaymentActivity openPayment() {
        ShopTestSupport.setStatic(com.bratero.shop.BrateroShop.class, "appPackageName", "com.bratero.shop");
        // The shop id must be present before the payment screen builds its page.
        FZShopManager.getInstance().setShop("{\"shop\":{\"id\":42}}");
        // Creates an order on the server for ANN that is already uploaded, with an amount of 18.0.
        ShopServer.Order order = ShopServer.addUploadedOrder(ANN, "18.0");
        // The order is handed over through a static setter, so it must be set before the activity
        // is built.
        FZPaymentActivity.setOrder(new Gson().fromJson(
                "{\"id\":" + order.id + ",\"uploadToken\":\"" + order.uploadToken + "\"}", FZPendingOrder.class));
        FZPaymentActivity payment = Robolectric.buildActivity(FZPaymentActivity.class).setup().get();
        ShopTestSupport.waitFor("the payment page", () -> page(payment) != null);
        return payment;
    }

    /**
     * Gives null until the payment WebView has loaded a page, and the page's HTML after that.
     */
    private static String page(FZPaymentActivity payment) {
        WebView web = payment.findViewById(R.id.fz_webview);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Does the WebView's part: the page's link goes to the client that the screen set. */
    private static void followThePage(FZPaymentActivity payment) {
        // Takes the first href in the page, which is the link the payment page offers.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page(payment));
        assertTrue(link.find());
        WebView web = payment.findViewById(R.id.fz_webview);
        // A true return means the screen's client handles the URL itself instead of letting the
        // WebView navigate.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnpaidOrderIsRefusedUntilTheBillingServiceAuthorisesIt() {
        FZPaymentActivity payment = openPayment();
        // The page shows the order's amount, 18.0, in the shop's currency.
        assertTrue(page(payment).contains("18.0 USD"));

        followThePage(payment);
        // Unless the billing result is set, following the link ends in the refused-payment alert.
        assertEquals(payment.getString(R.string.fz_alert_msg_paymentRefused), lastMessage());
        ShopServer.setPaymentResult("AUTHORISED");
        // Retrying with the result now authorised reloads the page, and the wait checks that the
        // reload reflects it.
        click(DialogInterface.BUTTON_POSITIVE);
        ShopTestSupport.waitFor("the page again", () -> page(payment).contains("AUTHORISED"));
        followThePage(payment);

        // An authorised payment swaps the WebView for the two confirmation texts.
        assertEquals(payment.getString(R.string.fz_label_willReceive), text(payment, R.id.fz_payment_info1));
        assertEquals(payment.getString(R.string.fz_label_updateByEmail), text(payment, R.id.fz_payment_info2));
        assertEquals(View.GONE, payment.findViewById(R.id.fz_webview).getVisibility());
        payment.findViewById(R.id.fz_btn_back_to_game).performClick();
        assertTrue(payment.isFinishing());
        // The order is paid: back offers no retry either.
        int shown = ShadowDialog.getShownDialogs().size();
        payment.onBackPressed();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eachOtherResultHasItsScreen() {
        // Each block sets the billing result first and then opens a new screen for a new order, so
        // the three cases do not share state.
        ShopServer.setPaymentResult("PENDING");
        FZPaymentActivity pending = openPayment();
        followThePage(pending);
        assertEquals(pending.getString(R.string.fz_label_orderReceived), text(pending, R.id.fz_payment_info1));
        assertEquals(pending.getString(R.string.fz_label_paymentPending), text(pending, R.id.fz_payment_info2));
        // A pending payment also hides the WebView and shows its own two labels.
        assertEquals(View.GONE, pending.findViewById(R.id.fz_webview).getVisibility());

        ShopServer.setPaymentResult("ERROR");
        FZPaymentActivity error = openPayment();
        followThePage(error);
        assertEquals(error.getString(R.string.fz_alert_msg_errorPayment), lastMessage());
        // On an error alert, the negative button closes the payment screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(error.isFinishing());

        ShopServer.setPaymentResult("CANCELLED");
        FZPaymentActivity cancelled = openPayment();
        followThePage(cancelled);
        assertEquals(cancelled.getString(R.string.fz_alert_msg_wantQuit), lastMessage());
        // A cancelled payment asks whether to quit, and the negative button quits.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void backAsksWhetherToQuitTheWayACancelledPaymentDoes() {
        FZPaymentActivity payment = openPayment();
        // On an unpaid order, back does not close the screen; it raises the same quit question,
        // whose positive button is labelled retry.
        payment.onBackPressed();

        assertFalse(payment.isFinishing());
        assertEquals(payment.getString(R.string.fz_alert_msg_wantQuit), lastMessage());
        assertEquals(payment.getString(R.string.fz_alert_btn_retry),
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void anOrderWhoseModelsCannotBeZippedShowsItsError() {
        // Loads the shop through a plain Activity, since this test never goes through the product
        // screen.
        ShopTestSupport.initShop(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // The line's model archive is not on the device.
        FZCartActivity cart = FZCartActivityTest.open(FZCartActivityTest.line("Robot", 201, 10));
        // Counts the dialogs shown so far, so the wait can detect the next one.
        int shown = ShadowDialog.getShownDialogs().size();

        cart.findViewById(R.id.fz_btn_validate).performClick();

        ShopTestSupport.waitFor("the answer", () -> ShadowDialog.getShownDialogs().size() > shown);
        assertEquals(cart.getString(R.string.fz_alert_msg_errorOrder), lastMessage());
        // Zipping fails before the upload starts, so the newest dialog is the error alert, not the
        // upload dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof FZOrderDialog);
    }

    @Test
    public void aRefusedOrderOrUploadShowsItsError() throws Exception {
        ShopTestSupport.initShop(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        FZCartActivity cart = FZCartActivityTest.open(FZCartActivityTest.line("Robot", 201, 10));
        // The account's password changed elsewhere: the server refuses the order.
        ShopServer.addAccount(ANN, "changed");

        cart.findViewById(R.id.fz_btn_validate).performClick();

        // The refusal comes back asynchronously, so the test waits for an alert to appear.
        ShopTestSupport.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(cart.getString(R.string.fz_alert_msg_errorUpload), lastMessage());
        // After a refusal the progress bar is hidden and no order is stored on the server.
        assertEquals(View.GONE, cart.findViewById(R.id.fz_progressbar).getVisibility());
        assertTrue(ShopServer.orders().isEmpty());

        // Second case: the order exists on the server, but the upload carries a token that does
        // not match it.
        ShopServer.Order order = ShopServer.addUploadedOrder(ANN, "18.0");
        FZPendingOrder wrongToken = new Gson().fromJson("{\"id\":" + order.id + ",\"uploadToken\":\"nope\"}",
                FZPendingOrder.class);
        // A temporary file stands in as the order's archive, so the dialog has something to send.
        wrongToken.setFile(java.io.File.createTempFile("upload", ".zip"));
        FZOrderDialog upload = new FZOrderDialog(cart, com.bratero.shop.model.FZUser.getUser(cart), wrongToken);
        upload.show();

        // On refusal the upload dialog closes itself; the alert then shows the server's own
        // message text, and the cart stays open.
        ShopTestSupport.waitFor("the upload's refusal", () -> !upload.isShowing());
        assertEquals("Unknown order or upload token", lastMessage());
        assertFalse(cart.isFinishing());
    }
}
