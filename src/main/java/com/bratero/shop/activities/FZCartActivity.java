/*
 * Runs the checkout step: the shopper signs in or registers, picks a delivery address, reviews the
 * cart and discounts, then submits the order. Login, password, account and address dialogs call
 * back into this activity. It re-reads the stored FZUser and rebuilds the connection area and
 * address list. Each address choice feeds a country code and shipping validity into the cart
 * adapter and enables or greys out the validate button. Validating posts the order and its lines;
 * the JSON reply becomes a pending order with an upload zip file, and a successful upload hands it
 * to the payment screen and finishes with RESULT_FINISH.
 */
package com.bratero.shop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratero.shop.adapters.FZAddressAdapter;
import com.bratero.shop.adapters.FZCartAdapter;
import com.bratero.shop.adapters.FZDiscountAdapter;
import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZAddress;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZContainer;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZOrder;
import com.bratero.shop.model.FZPendingOrder;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.bratero.shop.utils.ui.FZButton;
import com.bratero.shop.utils.ui.FZTextView;
import com.google.gson.Gson;

import java.io.File;

/**
 * Screen that allows users to validate their purchase, selecting address and
 * discounts.
 * 
 */
public class FZCartActivity extends FZActivity implements View.OnClickListener,
        FZLoginDialog.FZOnLoginListener, FZLostPassDialog.FZOnLostPassListener,
        FZNewAddressDialog.FZOnNewAddressListener, FZNewUserDialog.FZOnNewuserListener,
        FZOrderDialog.FZOnUploadListener, FZUpdateAddressDialog.FZOnUpdateAddressListener,
        FZAddressAdapter.FZOnAddressClickListener, FZCartAdapter.FZCartListener,
        FZDiscountAdapter.FZDiscountListener, FZWebServiceListener {

    private static final String LOG_TAG = FZCartActivity.class.getSimpleName();

    private FZLoginDialog loginDialog;
    private FZLostPassDialog lostPassDialog;
    private FZOrderDialog orderDialog;
    private FZNewUserDialog newUserDialog;
    private FZNewAddressDialog newAddressDialog;
    private FZUpdateAddressDialog updateAddressDialog;
    private FZUser user;
    private FZCartAdapter cartAdapter;
    private FZDiscountAdapter discountAdapter;
    private FZAddressAdapter addressAdapter;
    private FZButton validateButton;
    private FZPendingOrder pendingOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView("fz_cart");

        setTitle(getString("fz_navbar_title_chekout"));

        // Assigned before logout() or showConnected() run below, since both end in
        // updateValidateButton(), which changes this button.
        validateButton = (FZButton) findViewById("fz_btn_validate");

        findViewById("fz_btn_existing_account").setOnClickListener(this);
        findViewById("fz_btn_new_account").setOnClickListener(this);
        findViewById("fz_cgv").setOnClickListener(this);
        validateButton.setOnClickListener(this);

        // An empty stored user is treated as signed out, so logout() shows the sign-in buttons and
        // hides the address block.
        user = FZUser.getUser(this);

        if (user.isEmpty()) {
            logout();
        } else {
            showConnected();
        }

        // Created after the login branch, so on first creation logout() finds cartAdapter null and
        // skips its cart and discount refresh.
        if (cartAdapter == null) {
            cartAdapter = new FZCartAdapter(this, this);
            cartAdapter.setLayout();
        }

        showNextButton(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Built lazily on the first focus change, once cartAdapter exists from onCreate; later
        // focus changes reuse it.
        if (discountAdapter == null) {
            discountAdapter = new FZDiscountAdapter(this, this);
            discountAdapter.showDiscount(cartAdapter.hasOneProduct());
        }

        // Recalculates total price for the selected address
        if (cartAdapter != null && addressAdapter != null
                && addressAdapter.getSelectedAddressId() > 0) {
            // Replaying the click for the selected address re-applies its country and shipping
            // validity, so the price matches that address again.
            onFZAddressClick(addressAdapter.getSelectedAddress());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {

        // Ids are resolved from resource names on each click; fz_btn_logout only exists after
        // showConnected() inflates the connected layout.
        if (v.getId() == getId("fz_btn_existing_account")) {
            login();
        } else if (v.getId() == getId("fz_btn_logout")) {
            logout();
        } else if (v.getId() == getId("fz_btn_new_account")) {
            newAccount();
        } else if (v.getId() == getId("fz_cgv")) {
            cgv();
        } else if (v.getId() == getId("fz_btn_validate")) {
            // The button is only enabled while isValidationEnabled() holds, so createOrder() reads
            // a selected address id above 0.
            sendOrder(createOrder());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This shared static flag tells the product screen whether to open payment; onCartEmpty()
        // and onPromoClick() clear it too, and only onUpload() sets it.
        FZProductSelectActivity.LOAD_PAYMENT = false;
    }

    /**
     * Switches to the login form.
     */
    public void logout() {
        FZLogger.d(LOG_TAG, "Loging out...");
        // The stored user is removed before the view is rebuilt; the freshly inflated
        // not-connected buttons then need their listeners set again.
        user.destroy(this);

        ViewGroup vg = (ViewGroup) findViewById("fz_connection_container");
        vg.removeAllViews();
        LayoutInflater.from(this).inflate(getLayout("fz_not_connected"), vg);

        findViewById("fz_btn_existing_account").setOnClickListener(this);
        findViewById("fz_btn_new_account").setOnClickListener(this);

        refreshAddresses();
        findViewById("fz_address_container").setVisibility(View.GONE);

        if (cartAdapter != null) {
            // Resets the cart to a state without valid shipping until an address is chosen again.
            cartAdapter.setShippingIsValid(false);
            cartAdapter.setLayout();
            discountAdapter.showDiscount(cartAdapter.hasOneProduct());
        }
    }

    /**
     * Shows the login dialog.
     */
    public void login() {
        FZLogger.d(LOG_TAG, "Login screen");
        loginDialog = new FZLoginDialog(this);
        loginDialog.show();
    }

    /**
     * Starts the new account dialog.
     */
    public void newAccount() {
        newUserDialog = new FZNewUserDialog(this);
        newUserDialog.show();
    }

    /**
     * Shows the CGV on a dialog.
     */
    public void cgv() {
        FZCgvDialog cgvDialog = new FZCgvDialog(this);
        cgvDialog.show();
    }

    /**
     * Modifies the view to show information about a connected user.
     */
    private void showConnected() {
        ViewGroup vg = (ViewGroup) findViewById("fz_connection_container");
        vg.removeAllViews();
        LayoutInflater.from(this).inflate(getLayout("fz_connected"), vg);

        // The logout button exists only in the layout just inflated, so its listener is set here
        // on each switch.
        findViewById("fz_btn_logout").setOnClickListener(this);

        FZTextView tv = (FZTextView) findViewById("fz_login_name");
        tv.setText(user.getUsername());

        findViewById("fz_address_container").setVisibility(View.VISIBLE);
        refreshAddresses();
    }

    @Override
    public void onLogin(boolean success) {
        // A failed login leaves the dialog open; on success the user is re-read with
        // FZUser.getUser before the view switches.
        if (success && loginDialog != null) {
            loginDialog.dismiss();
            user = FZUser.getUser(this);
            showConnected();
        }
    }

    @Override
    public void onLostPassword() {
        FZLogger.d(LOG_TAG, "Lost password");
        lostPassDialog = new FZLostPassDialog(this);
        // The login typed so far is copied into the new dialog before the login dialog is
        // dismissed.
        lostPassDialog.setLogin(loginDialog.getLogin());
        lostPassDialog.show();
        loginDialog.dismiss();
    }

    @Override
    public void onLostPassQuery(boolean success) {
        if (success) {
            user = FZUser.getUser(this);
            lostPassDialog.dismiss();
            showConnected();
        }
    }

    @Override
    public void onNewUserCreate(boolean success) {
        // Only a successful creation re-reads the user; the new-user dialog is not dismissed here.
        if (success) {
            user = FZUser.getUser(this);
            showConnected();
        }
    }

    /*** ---- ADDRESSES METHODS - START ---- **/

    /**
     * Syncs the list with user's existing addresses
     */
    private void refreshAddresses() {

        if (user != null && user.isLogged()) {

            // Signed-in users get their addresses initialised if none are held yet; the adapter is
            // created once and rebound on later calls, with the listener set each time.
            if (!user.hasAddresses()) {
                // Initiate addresses
                user.initAddresses();
            }

            if (addressAdapter == null) {
                addressAdapter = new FZAddressAdapter(this, user.getAddresses()).setListener(this);
            } else {
                addressAdapter.setAddresses(user.getAddresses()).setListener(this);
            }

            addressAdapter.setLayout();
        } else {
            // Signed out: an existing adapter is emptied and none is created.
            if (addressAdapter != null) {
                addressAdapter.clear();
            }
        }

        // Runs in both branches so the validate button follows the current address selection and
        // login state.
        updateValidateButton();
    }

    @Override
    public void onFZAddressClick(FZAddress address) {
        FZLogger.d(LOG_TAG, "Selected an address");
        // Validity is read from the adapter's selection; the cart then prices shipping for the
        // clicked address's country and an invalid country is reported with a message.
        boolean addressIsValid = addressAdapter.isSelectedAddressValid();

        cartAdapter.setCountryCode(address.getCountryId());
        cartAdapter.setShippingIsValid(addressIsValid);
        cartAdapter.updatePrice();
        updateValidateButton();

        if (!addressIsValid) {
            FZTools.showMessage(this, getStringId("fz_alert_msg_countryDisabled"));
        }
    }

    @Override
    public void onFZAddressAddClick() {
        FZLogger.d(LOG_TAG, "Add a new address");

        if (user != null && user.isLogged()) {
            newAddressDialog = new FZNewAddressDialog(this);
            newAddressDialog.show();
        }
    }

    @Override
    public void onNewAddressCreate(boolean success) {
        // The user is re-read whatever the result, so the list shows the stored addresses after
        // any create attempt.
        user = FZUser.getUser(this);
        refreshAddresses();
    }

    @Override
    public void onFZAddressModifyClick(int position, FZAddress address) {
        FZLogger.d(LOG_TAG, "Update an address");

        updateAddressDialog = new FZUpdateAddressDialog(this, address);
        updateAddressDialog.show();
    }

    @Override
    public void onUpdateAddressCreate(boolean success) {
        FZLogger.d(LOG_TAG, "Updated an address");
        user = FZUser.getUser(this);
        refreshAddresses();
    }

    @Override
    public void onDeleteAddressCreate(boolean success) {
        user = FZUser.getUser(this);
        refreshAddresses();
    }

    /*** ---- ADDRESSES METHODS - END ---- **/

    @Override
    public void onCartEmpty() {
        FZLogger.d(LOG_TAG, "Cart is empty, going back");
        // Nothing is left to buy, so the payment flag is cleared and the screen closes.
        FZProductSelectActivity.LOAD_PAYMENT = false;
        finish();
    }

    @Override
    public void onPromoClick() {
        FZLogger.d(LOG_TAG, "User clicked on a promo");
        // With a single resource the flow restarts at size selection; otherwise the screen just
        // finishes with the payment flag cleared.
        if (FZResourceManager.getInstance().hasSingleResource()) {
            startActivity(new Intent(this, FZSizeSelectActivity.class));
        } else {
            FZProductSelectActivity.LOAD_PAYMENT = false;
        }
        finish();
    }

    @Override
    public void onCartChange() {
        // Discounts show only while hasOneProduct() holds, rechecked on each cart change.
        discountAdapter.showDiscount(cartAdapter.hasOneProduct());
    }

    /********* ORDER MANAGEMENT ********/
    /**
     * Checks if there is a valid address to enable validation button.
     * 
     * @return True if validation is enabled.
     */
    private boolean isValidationEnabled() {
        // Needs a selected address id above 0 and a logged-in user; for example, a logged user
        // with no address selected gives id 0, so the button stays disabled.
        return addressAdapter != null && addressAdapter.getSelectedAddressId() > 0 && user != null
                && user.isLogged();
    }

    /**
     * Sets the validation button as enabled or disabled.
     */
    private void updateValidateButton() {
        final boolean enabled = isValidationEnabled();
        // The enabled state uses the payment button drawable, the disabled state the grey
        // background, both looked up by resource name.
        final int bgResource = getDrawable((enabled ? "fz_btn_form_payment" : "fz_grey_background"));

        validateButton.setEnabled(enabled);
        validateButton.setBackgroundResource(bgResource);
    }

    /**
     * Creates the order object from the selected address, the shop and the cart.
     */
    private FZOrder createOrder() {
        FZLogger.d(LOG_TAG, "Creating order");

        FZOrder order = new FZOrder();

        // Discount percentages come from the current shop, the three totals from the cart adapter,
        // and the currency from the device locale info.
        FZContainer shop = FZShopManager.getInstance().getShop();

        order.setAddressId(addressAdapter.getSelectedAddressId());
        order.setShopid(shop.getId());
        order.setPercentDiscount(shop.getPercentDiscount());
        order.setShippingPercent_discount(shop.getPercentShippingDiscount());
        order.setTotalShipping_base(cartAdapter.getPriceShippingBase());
        order.setTotalBase(cartAdapter.getPriceTotalBase());
        order.setTotalAll(cartAdapter.getTotalAll());
        order.setCurrencyCode(new FZLocaleInfo().getCurrencyCode());

        return order;
    }

    /**
     * Tries to upload the order to the server.
     */
    private void sendOrder(final FZOrder order) {
        FZLogger.d(LOG_TAG, "Sending order");
        // The progress bar stays visible until onReceiveUI() or onError() hides it.
        findViewById("fz_progressbar").setVisibility(View.VISIBLE);

        final String url = FZUrlHelper.getUrl(FZUrlType.ORDER_NEW, this);

        // The request carries application, locale and user info plus the order header and the cart
        // lines; the reply comes back through this activity's listener methods.
        new FZWebServicePost(this, url).setListener(this)
                .addApplicationInfo(new FZApplicationInfo(this))
                .addLocalInfo(new FZLocaleInfo())
                .addUserInfo(user)
                .addOrder(order)
                .addOrderLines(cartAdapter.getCart())
                .execute();
    }

    /**
     * Creates a pending order object containing server information.
     */
    @Override
    public void onReceive(String response) {
        try {
            // The reply is parsed as a pending order, and a zip file built from its upload token
            // is attached; onReceiveUI() then checks the result.
            pendingOrder = new Gson().fromJson(response, FZPendingOrder.class);

            File f = FZCartManager.makeUploadZipFile(pendingOrder.getUploadToken());
            pendingOrder.setFile(f);

        } catch (Exception e) {
            // A failure drops the pending order, an earlier one included, so onReceiveUI() shows
            // the error instead of an order without its file.
            e.printStackTrace();
            pendingOrder = null;
        }
    }

    /**
     * Creates upload confirmation dialog.
     */
    @Override
    public void onReceiveUI(String response) {
        findViewById("fz_progressbar").setVisibility(View.GONE);

        // A null or empty pending order, for example after a parse failure, shows the order error
        // instead of the upload dialog.
        if (pendingOrder == null || pendingOrder.isEmpty()) {
            FZTools.showMessage(this, getString("fz_alert_msg_errorOrder"));
        } else {
            orderDialog = new FZOrderDialog(this, user, pendingOrder);
            orderDialog.show();
        }
    }

    @Override
    public void onError(FZException ex) {
        FZLogger.d(LOG_TAG, "exception = " + ex.getMessage());
        findViewById("fz_progressbar").setVisibility(View.GONE);
        // A failed request hides the progress bar and shows the upload error message.
        FZTools.showMessage(this, getString("fz_alert_msg_errorUpload"));
    }

    @Override
    public void onUpload(boolean success) {
        // Only success acts: the dialog closes, the payment flag is set, the pending order goes to
        // the payment activity and RESULT_FINISH is returned to the caller.
        if (success) {
            FZLogger.d(LOG_TAG, "Uploaded, loading payment screen");
            orderDialog.dismiss();
            FZProductSelectActivity.LOAD_PAYMENT = true;
            FZPaymentActivity.setOrder(pendingOrder);
            setResult(RESULT_FINISH);
            finish();
        }
    }
}
