/*
 * Robolectric tests of the cart screen and its dialogs, run against the local ShopServer. Each
 * test resets the server and the singletons, registers the ANN account and loads two local
 * resources whose files the server serves. Tests put lines into FZCartManager's shared cart before
 * building FZCartActivity. Helpers find rows and address boxes by their place in the layout, sign
 * a user in by storing it as the login dialog does, and pump the main looper or wait for server
 * replies after clicks.
 */
package com.bratero.shop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.R;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZCartLine;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.server.ShopServer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The qualifier fixes the screen size and density that the layouts are inflated for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class FZCartActivityTest {

    /**
     * This login is the key into ShopServer's accounts, addresses, passwords and mail.
     */
    static final String ANN = "ann@example.com";

    private BrateroShop shop;

    @Before
    public void loadTheShop() throws Exception {
        ShopTestSupport.startServer();
        ShopServer.addAccount(ANN, "secret");
        // The resources are loaded locally, with file URLs on the local server, so no product-list
        // request is needed.
        FZResourceManager.getInstance().loadLocalResources(List.of(
                new FZ3DResource("Robot", ShopTestSupport.serverUrl("files/robot.zip"), ShopTestSupport.serverUrl("files/robot.png")),
                new FZ3DResource("Rocket", ShopTestSupport.serverUrl("files/rocket.zip"), ShopTestSupport.serverUrl("files/rocket.png"))));
    }

    private void startShop() {
        // initShop returns only once the shop is initialized.
        shop = ShopTestSupport.initShop(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** A line as the size screen adds it. */
    static FZCartLine line(String name, int compId, double price) {
        // The quantity starts at 1, and the description follows the size screen's form: the name
        // plus the size in cm.
        FZCartLine line = new FZCartLine();
        line.setCompId(compId);
        line.setLabel(name);
        line.setImgPreview(ShopTestSupport.serverUrl("files/" + name.toLowerCase() + ".png"));
        line.setQuantity(1);
        line.setUnitPrice(price);
        line.setArchiveFile(name.toLowerCase() + ".zip");
        line.setDescription(name + ", size 3.0 cm");
        return line;
    }

    /** Ann, signed in as the login dialog leaves her. */
    static void signIn() {
        // Builds the user from the server's JSON for the account, marks it logged in and stores it
        // with its password. FZUser.getUser then finds a signed-in user without any dialog or
        // request.
        FZUser user = new Gson().fromJson(ShopServer.userJson(ANN), FZUser.class);
        user.logged();
        user.setPassword("secret");
        user.storeUser(RuntimeEnvironment.getApplication());
    }

    static FZCartActivity open(FZCartLine... lines) {
        for (FZCartLine line : lines) {
            // Lines go into the shared cart before the screen is built, so it shows them from the
            // start.
            FZCartManager.getCart().addCartLine(line);
        }
        ActivityController<FZCartActivity> controller = Robolectric.buildActivity(FZCartActivity.class).setup();
        // The focus event is delivered as it would be to a shown window.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View row(FZCartActivity cart, int i) {
        // Rows are the children of fz_cart_container, in cart order.
        return ((ViewGroup) cart.findViewById(R.id.fz_cart_container)).getChildAt(i);
    }

    private static View addressBox(FZCartActivity cart, int position) {
        // Address boxes alternate between two columns: even positions go in fz_address_linear1 and
        // odd ones in fz_address_linear2, at index position / 2. Position 3 is the second child of
        // the second column, and getChildAt gives null past the last box.
        int row = position % 2 == 0 ? R.id.fz_address_linear1 : R.id.fz_address_linear2;
        return ((ViewGroup) cart.findViewById(row)).getChildAt(position / 2);
    }

    /** Deletes the first address through its modify dialog, and waits until boxesLeft boxes stay. */
    private static void deleteFirstAddress(FZCartActivity cart, int boxesLeft) {
        addressBox(cart, 0).findViewById(R.id.fz_address_modify).performClick();
        FZUpdateAddressDialog delete = (FZUpdateAddressDialog) ShadowDialog.getLatestDialog();
        // Focus moves into a field before the click, as it would for a user.
        delete.findViewById(R.id.fz_address_city).requestFocus();
        delete.findViewById(R.id.fz_btn_delete).performClick();
        // The wait ends when the box at position boxesLeft is gone, leaving at most boxesLeft
        // boxes.
        ShopTestSupport.waitFor("the removal", () -> addressBox(cart, boxesLeft) == null);
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastMessage() {
        // This reads only the most recent alert dialog, whichever screen opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void quantitiesChangeAndTheLastUnitIsRemovedOnlyOnceConfirmed() throws Exception {
        startShop();
        // The line is added through the size screen, at size 4, as a user would add it.
        FZSizeSelectActivity size = FZSizeSelectActivityTest.openSize(ShopTestSupport.STORE, ShopTestSupport.TOKEN, 0);
        FZCartActivity cart = FZSizeSelectActivityTest.sizeFourInTheCart(size);

        View row = row(cart, 0);
        assertEquals("Robot, size 4.0 cm", text(row, R.id.fz_cart_line_desc));
        assertEquals("20.00 $", text(row, R.id.fz_cart_line_price_new));
        // With no signed-in user or chosen address, the shipping field shows the prompt to select
        // one.
        assertEquals(cart.getString(R.string.fz_label_selectAddress), text(cart, R.id.fz_price_shipping));
        // The promotion banner shows while the cart holds one unit.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.fz_discount_promotion).getVisibility());

        row.findViewById(R.id.fz_btn_plus).performClick();
        assertEquals("2", text(row, R.id.fz_cart_line_quantity));
        // Two units: one of them gets the shop's 20%.
        assertEquals("36.00 $", text(row, R.id.fz_cart_line_price_new));
        assertEquals("40.00 $", text(row, R.id.fz_cart_line_price_old));
        assertEquals("36.00 $", text(cart, R.id.fz_price_total));
        assertEquals(View.GONE, cart.findViewById(R.id.fz_discount_promotion).getVisibility());

        row.findViewById(R.id.fz_btn_minus).performClick();
        assertEquals("1", text(row, R.id.fz_cart_line_quantity));
        assertEquals(View.GONE, row.findViewById(R.id.fz_cart_line_price_old).getVisibility());

        // The flag is set so the test can see that emptying the cart clears it.
        FZProductSelectActivity.LOAD_PAYMENT = true;
        row.findViewById(R.id.fz_btn_minus).performClick();
        assertEquals(cart.getString(R.string.fz_alert_msg_removeFromCart), lastMessage());
        // Declining keeps the line in the cart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FZCartManager.getCart().size());
        row.findViewById(R.id.fz_btn_minus).performClick();
        // Confirming removes the last unit, which empties the cart, finishes the screen and clears
        // LOAD_PAYMENT.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(FZCartManager.getCart().isEmpty());
        assertTrue(cart.isFinishing());
        assertFalse(FZProductSelectActivity.LOAD_PAYMENT);
    }

    @Test
    public void theCheapestLineAndShippingAreDiscountedAndShippingFollowsTheAddress() {
        // The third argument is the address's country id. The second address is in a country the
        // shop does not ship to, as the click on its box shows.
        ShopServer.addAddress(ANN, "Paris", 1);
        ShopServer.addAddress(ANN, "Base", 3);
        ShopServer.addAddress(ANN, "Boston", 2);
        // The user is stored before the shop starts, so its addresses are fetched at the start.
        signIn();
        startShop();
        // Rocket at 20 is the first row and Robot at 10 the second.
        FZCartActivity cart = open(line("Rocket", 202, 20), line("Robot", 201, 10));

        View robot = row(cart, 1);
        // Only the cheaper line gets the 20%, so 10 becomes 8.00 $.
        assertEquals("8.00 $", text(robot, R.id.fz_cart_line_price_new));
        assertEquals("10.00 $", text(robot, R.id.fz_cart_line_price_old));
        assertEquals(View.VISIBLE, robot.findViewById(R.id.fz_bar_discount).getVisibility());
        assertEquals(View.GONE, row(cart, 0).findViewById(R.id.fz_bar_discount).getVisibility());
        assertEquals("20%", text(cart, R.id.fz_discount_flag));
        // The discount banner's container holds one child per loaded resource.
        assertEquals(2, ((ViewGroup) cart.findViewById(R.id.fz_discount_resource_container)).getChildCount());
        // The first delivered address, in France: 8 + 8, less the shop's 50% on shipping.
        assertEquals("8.00 $", text(cart, R.id.fz_price_shipping));
        // The total is 20 + 8 for the lines plus 8 for shipping, which makes 36.
        assertEquals("36.00 $", text(cart, R.id.fz_price_total));
        assertTrue(cart.findViewById(R.id.fz_btn_validate).isEnabled());

        // Choosing the second address, whose country is disabled, shows the message, greys out and
        // disables validation, and puts the shipping prompt back.
        addressBox(cart, 1).performClick();
        assertEquals(cart.getString(R.string.fz_alert_msg_countryDisabled), lastMessage());
        assertFalse(cart.findViewById(R.id.fz_btn_validate).isEnabled());
        assertEquals(R.drawable.fz_grey_background,
                shadowOf(cart.findViewById(R.id.fz_btn_validate).getBackground()).getCreatedFromResId());
        assertEquals(cart.getString(R.string.fz_label_selectAddress), text(cart, R.id.fz_price_shipping));

        addressBox(cart, 2).performClick();
        // The third address ships for 4.00 $, so the total becomes 20 + 8 + 4 = 32.
        assertEquals("4.00 $", text(cart, R.id.fz_price_shipping));
        assertEquals("32.00 $", text(cart, R.id.fz_price_total));
        assertTrue(cart.findViewById(R.id.fz_btn_validate).isEnabled());
        assertEquals(R.drawable.fz_btn_form_payment,
                shadowOf(cart.findViewById(R.id.fz_btn_validate).getBackground()).getCreatedFromResId());
        // Only the chosen box takes the selected background.
        assertEquals(R.drawable.fz_background_address_box_on,
                shadowOf(addressBox(cart, 2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.fz_address_box, shadowOf(addressBox(cart, 1).getBackground()).getCreatedFromResId());

        // Deleting an address listed before the chosen one keeps that choice.
        deleteFirstAddress(cart, 3);
        assertTrue(cart.findViewById(R.id.fz_btn_validate).isEnabled());
    }

    @Test
    public void theBannerGoesBackToChooseAnotherProduct() {
        startShop();
        FZCartActivity cart = open(line("Robot", 201, 10));
        FZProductSelectActivity.LOAD_PAYMENT = true;
        // With a line in the cart, the banner clears LOAD_PAYMENT and finishes the cart.
        cart.findViewById(R.id.fz_discount_container).performClick();
        assertFalse(FZProductSelectActivity.LOAD_PAYMENT);
        assertTrue(cart.isFinishing());

        // With a single resource loaded, the banner opens the size screen directly.
        FZResourceManager.getInstance().loadLocalResources(List.of(new FZ3DResource("Robot", "", "")));
        cart = open();
        cart.findViewById(R.id.fz_discount_container).performClick();
        assertEquals(FZSizeSelectActivity.class.getName(),
                shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }

    private static EditText field(android.app.Dialog dialog, int id, String text) {
        EditText field = dialog.findViewById(id);
        // The field is focused before the text is set, as when a user types into it.
        field.requestFocus();
        field.setText(text);
        return field;
    }

    @Test
    public void aUserSignsInWithTheRightPasswordOnlyAndSignsOut() {
        ShopServer.addAddress(ANN, "Paris", 1);
        startShop();
        FZCartActivity cart = open(line("Robot", 201, 10));
        cart.findViewById(R.id.fz_btn_existing_account).performClick();
        FZLoginDialog login = (FZLoginDialog) ShadowDialog.getLatestDialog();

        field(login, R.id.fz_user_login, ANN);
        // A wrong password brings the server's refusal in an alert, and the login dialog stays
        // open for another try.
        field(login, R.id.fz_user_password, "wrong");
        login.findViewById(R.id.fz_next_btn).performClick();
        ShopTestSupport.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(lastMessage().contains("Wrong username or password"));
        assertTrue(login.isShowing());

        field(login, R.id.fz_user_password, "secret");
        login.findViewById(R.id.fz_next_btn).performClick();
        // The dialog closes once the server accepts the password.
        ShopTestSupport.waitFor("the sign-in", () -> !login.isShowing());

        assertEquals(ANN, text(cart, R.id.fz_login_name));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.fz_address_container).getVisibility());
        assertTrue(text(addressBox(cart, 0), R.id.fz_address).contains("Paris"));
        FZUser stored = FZUser.getUser(cart);
        assertTrue(stored.isLogged());
        assertTrue(stored.comparePassword("secret"));
        // The stored preferences entry does not hold the password as plain text, yet
        // comparePassword still matches it.
        assertFalse(cart.getSharedPreferences("FZ_USER_INFO", 0).getString("FZ_USER_INFO", "").contains("secret"));

        // Signing out brings back the account buttons, hides the addresses, empties the stored
        // user and disables validation.
        cart.findViewById(R.id.fz_btn_logout).performClick();
        assertNotNull(cart.findViewById(R.id.fz_btn_existing_account));
        assertNull(cart.findViewById(R.id.fz_login_name));
        assertEquals(View.GONE, cart.findViewById(R.id.fz_address_container).getVisibility());
        assertTrue(FZUser.getUser(cart).isEmpty());
        assertFalse(FZUser.getUser(cart).comparePassword("secret"));
        assertFalse(cart.findViewById(R.id.fz_btn_validate).isEnabled());
    }

    @Test
    public void aNewAccountIsCreatedAndSignedIn() {
        startShop();
        FZCartActivity cart = open(line("Robot", 201, 10));
        cart.findViewById(R.id.fz_btn_new_account).performClick();
        FZNewUserDialog create = (FZNewUserDialog) ShadowDialog.getLatestDialog();
        // The new-account dialog hides the forgotten-password link.
        assertEquals(View.GONE, create.findViewById(R.id.fz_btn_forgot_password).getVisibility());
        // A reply without a signed-in user is no new account.
        create.onReceive("{}");
        create.onReceiveUI("{}");
        assertNull(cart.findViewById(R.id.fz_login_name));

        field(create, R.id.fz_user_login, "bob@example.com");
        field(create, R.id.fz_user_password, "pw");
        create.findViewById(R.id.fz_next_btn).performClick();
        // The login name appears only after the server has created the account and the user is
        // signed in.
        ShopTestSupport.waitFor("the account", () -> cart.findViewById(R.id.fz_login_name) != null);

        assertEquals("bob@example.com", text(cart, R.id.fz_login_name));
        // The server stored the password as it was typed.
        assertEquals("pw", ShopServer.password("bob@example.com"));
        assertTrue(FZUser.getUser(cart).comparePassword("pw"));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheMailedCode() {
        startShop();
        FZCartActivity cart = open(line("Robot", 201, 10));
        cart.findViewById(R.id.fz_btn_existing_account).performClick();
        FZLoginDialog login = (FZLoginDialog) ShadowDialog.getLatestDialog();
        field(login, R.id.fz_user_login, ANN);
        login.findViewById(R.id.fz_btn_forgot_password).performClick();
        FZLostPassDialog lost = (FZLostPassDialog) ShadowDialog.getLatestDialog();
        // The recovery dialog takes over the login typed in the login dialog.
        assertEquals(ANN, ((EditText) lost.findViewById(R.id.fz_user_login)).getText().toString());
        // Submitting stays disabled until a code has been requested.
        assertFalse(lost.findViewById(R.id.fz_next_btn).isEnabled());

        lost.findViewById(R.id.fz_user_login).requestFocus();
        lost.findViewById(R.id.fz_btn_recover).performClick();
        ShopTestSupport.waitFor("the code", () -> lost.findViewById(R.id.fz_next_btn).isEnabled());
        assertEquals(cart.getString(R.string.fz_alert_msg_tokenByEmail), lastMessage());
        // Once the code is sent, recovering is disabled and submitting is enabled.
        assertFalse(lost.findViewById(R.id.fz_btn_recover).isEnabled());

        // Without the code, nothing is sent.
        field(lost, R.id.fz_new_pass, "new-secret");
        lost.findViewById(R.id.fz_next_btn).performClick();
        assertEquals("secret", ShopServer.password(ANN));

        // lastMail gives the code mailed to the account.
        field(lost, R.id.fz_key, ShopServer.lastMail(ANN));
        lost.findViewById(R.id.fz_next_btn).performClick();
        // A correct code changes the password, closes the dialog and signs the user in.
        ShopTestSupport.waitFor("the sign-in", () -> cart.findViewById(R.id.fz_login_name) != null);

        assertFalse(lost.isShowing());
        assertEquals("new-secret", ShopServer.password(ANN));
        assertTrue(FZUser.getUser(cart).comparePassword("new-secret"));
        // An empty reply to the update is a failure, which leaves the stored user alone.
        lost.onReceive("");
        lost.onReceiveUI("");
        assertTrue(FZUser.getUser(cart).comparePassword("new-secret"));
    }

    @Test
    public void theStoredUserIsSignedInAgainAtTheShopsStartOrForgotten() {
        signIn();
        ShopServer.addAddress(ANN, "Paris", 1);
        startShop();
        // A stored signed-in user is signed in again when the shop starts, which also fetches its
        // addresses.
        ShopTestSupport.waitFor("the user", () -> FZUser.getUser(RuntimeEnvironment.getApplication()).hasAddresses());
        assertTrue(FZUser.getUser(RuntimeEnvironment.getApplication()).comparePassword("secret"));

        // After a stored password the server now rejects, the next start forgets the user and its
        // addresses.
        FZUser.getUser(RuntimeEnvironment.getApplication()).setPassword("stale").storeUser(RuntimeEnvironment.getApplication());
        startShop();
        ShopTestSupport.waitFor("the refusal", () -> FZUser.getUser(RuntimeEnvironment.getApplication()).isEmpty());
        assertFalse(FZUser.getUser(RuntimeEnvironment.getApplication()).hasAddresses());
    }

    @Test
    public void addressesAreAddedModifiedAndDeleted() {
        signIn();
        startShop();
        FZCartActivity cart = open(line("Robot", 201, 10));
        // No address yet: only the new-address box.
        addressBox(cart, 0).performClick();
        FZNewAddressDialog add = (FZNewAddressDialog) ShadowDialog.getLatestDialog();
        field(add, R.id.fz_firstname, "Ann");
        field(add, R.id.fz_lastname, "Lee");
        field(add, R.id.fz_address_line1, "2 Rue Haute");
        field(add, R.id.fz_address_postalcode, "75001");
        add.findViewById(R.id.fz_next_btn).performClick();
        // An empty city puts an error on that field and sends nothing to the server.
        assertNotNull(((EditText) add.findViewById(R.id.fz_address_city)).getError());
        assertTrue(ShopServer.addresses(ANN).isEmpty());

        field(add, R.id.fz_address_city, "Paris");
        // Focusing the country field opens a single-choice list; item 1 is checked and confirmed
        // with OK.
        add.findViewById(R.id.fz_address_country).requestFocus();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.getListView().setItemChecked(1, true);
        clickOk(picker);
        assertEquals("United States", ((EditText) add.findViewById(R.id.fz_address_country)).getText().toString());
        add.findViewById(R.id.fz_address_city).requestFocus();
        add.findViewById(R.id.fz_next_btn).performClick();
        ShopTestSupport.waitFor("the address", () -> addressBox(cart, 1) != null);

        // The picked country is stored on the server as countryId 2.
        assertEquals(2, ShopServer.addresses(ANN).get(0).get("countryId"));
        assertTrue(text(addressBox(cart, 0), R.id.fz_address).contains("75001 Paris"));
        // Having an address enables validation.
        assertTrue(cart.findViewById(R.id.fz_btn_validate).isEnabled());
        // An empty reply is a failure: the stored addresses stay listed.
        add.onReceive("");
        add.onReceiveUI("");
        assertTrue(text(addressBox(cart, 0), R.id.fz_address).contains("75001 Paris"));

        addressBox(cart, 0).findViewById(R.id.fz_address_modify).performClick();
        FZUpdateAddressDialog update = (FZUpdateAddressDialog) ShadowDialog.getLatestDialog();
        assertEquals("United States", ((EditText) update.findViewById(R.id.fz_address_country)).getText().toString());
        field(update, R.id.fz_address_city, "Lyon");
        update.findViewById(R.id.fz_next_btn).performClick();
        // Modifying the city updates both the box and the server's copy.
        ShopTestSupport.waitFor("the change", () -> text(addressBox(cart, 0), R.id.fz_address).contains("Lyon"));
        assertEquals("Lyon", ShopServer.addresses(ANN).get(0).get("city"));

        // Deleting the only address leaves just the new-address box and disables validation.
        deleteFirstAddress(cart, 1);
        assertTrue(ShopServer.addresses(ANN).isEmpty());
        assertFalse(cart.findViewById(R.id.fz_btn_validate).isEnabled());
    }

    @Test
    public void theTermsLinkShowsTheShopsTerms() {
        startShop();
        FZCartActivity cart = open(line("Robot", 201, 10));
        cart.findViewById(R.id.fz_cgv).performClick();
        FZCgvDialog terms = (FZCgvDialog) ShadowDialog.getLatestDialog();

        WebView page = terms.findViewById(R.id.fz_cgv);
        // The terms arrive from the server and are then loaded with loadDataWithBaseURL.
        ShopTestSupport.waitFor("the terms", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

        // Loaded as it is: a "#" or "%" does not cut or garble it.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Terms of sale"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("100 % refunded, see #returns."));
        assertTrue(terms.isShowing());
    }
}
