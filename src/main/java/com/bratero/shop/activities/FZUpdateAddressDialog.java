/*
 * A dialog that edits or deletes one address. The constructor fills the fields from the address it
 * is given. The country field cannot be typed in and opens a single-choice picker instead. The
 * validate button checks the required fields, writes them back into the same FZAddress and posts
 * an update; delete posts the address unchanged. The response is parsed as a user, stored if
 * logged in, and the listener hears which action finished before the dialog closes.
 */
package com.bratero.shop.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZAddress;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZCountry;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.utils.ui.FZEditText;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FZUpdateAddressDialog extends FZDialog implements View.OnClickListener, View.OnFocusChangeListener {

    private FZAddress address;
    private FZOnUpdateAddressListener listener;
    private AddressAction action;
    private FZUser user;

    private View progressBar;
    // Field
    private FZEditText firstNameField;
    private FZEditText lastNameField;
    private FZEditText addressLine1Field;
    private FZEditText addressLine2Field;
    private FZEditText cityField;
    private FZEditText postalCodeField;
    private FZEditText stateField;
    private EditText countryField;
    // Country
    private Map<String, FZCountry> countries;
    private String[] countryLabels;
    private int countryId;

    /**
     * The bound makes the activity both the host and the listener for the result.
     */
    public <T extends FZActivity & FZOnUpdateAddressListener> FZUpdateAddressDialog(T activity, FZAddress address) {
        super(activity);
        listener = activity;
        this.address = address;

        setContentView("fz_address");
        progressBar = findViewById("fz_progressbar");
        firstNameField = (FZEditText)findViewById("fz_firstname");
        lastNameField = (FZEditText)findViewById("fz_lastname");
        addressLine1Field = (FZEditText)findViewById("fz_address_line1");
        addressLine2Field = (FZEditText)findViewById("fz_address_line2");
        cityField = (FZEditText)findViewById("fz_address_city");
        postalCodeField = (FZEditText)findViewById("fz_address_postalcode");
        stateField = (FZEditText)findViewById("fz_address_state");
        countryField = (EditText)findViewById("fz_address_country");

        // A map keyed by country id string, matching getCountryIdStr in fillFields.
        countries = FZShopManager.getInstance().getShop().getCountries();
        // Labels follow the map's value order; a picked label is turned back into an id by
        // getCountryIdByLabel.
        countryLabels = getCountryLabels();
        fillFields();
        // With no key listener the country can only be set through the picker.
        countryField.setKeyListener(null);
        countryField.setOnFocusChangeListener(this);
        countryField.setOnClickListener(this);

        setWindowTitle(getString("fz_navbar_title_addAddress"));
        setNextButton(getStringId("fz_navbar_btn_validate"));
        user = FZUser.getUser(_activity);
        findViewById("fz_next_btn").setOnClickListener(this);
        findViewById("fz_btn_delete").setOnClickListener(this);
    }

    private void fillFields() {
        addressLine1Field.setText(address.getAddress1());
        addressLine2Field.setText(address.getAddress2());
        firstNameField.setText(address.getFirstname());
        lastNameField.setText(address.getLastname());
        cityField.setText(address.getCity());
        stateField.setText(address.getState());
        postalCodeField.setText(address.getPostalCode());
        countryField.setText(countries.get(address.getCountryIdStr()).getLabel());
        // The numeric id is kept apart from the shown label and is written back in
        // updateAddressFromFields.
        countryId = address.getCountryId();
    }

    private String[] getCountryLabels() {
        List<String> array = new ArrayList<String>();
        for (FZCountry c : countries.values()) {
            array.add(c.getLabel());
        }
        return array.toArray(new String[array.size()]);
    }

    private int getCountryIdByLabel(String label) {
        for (FZCountry c : countries.values()) {
            // Case-insensitive; returns the first match, or -1 when no label matches.
            if (c.getLabel().equalsIgnoreCase(label)) {
                return c.getId();
            }
        }
        return -1;
    }

    private void showCountryPicker() {
        hideKeyboard();
        // The first country is always checked at the start, whatever the current country is.
        new AlertDialog.Builder(_activity).setSingleChoiceItems(countryLabels, 0, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Reads the checked row of the list, not the button index passed in.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                countryId = getCountryIdByLabel(countryLabels[selectedPosition]);
                countryField.setText(countryLabels[selectedPosition]);
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // Gaining focus already opens the picker through onFocusChange, so a click opens it only
        // when the field already has focus.
        if(v.getId() == getId("fz_address_country") && v.hasFocus()) {
            showCountryPicker();
        }
        if (v.getId() == getId("fz_btn_delete")) {
            hideKeyboard();
            // Recorded so onReceiveUI knows which listener callback to make.
            action = AddressAction.DELETE;
            progressBar.setVisibility(View.VISIBLE);
            // Call WebService
            final String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_REMOVE_ADDRESS, _activity);
            new FZWebServicePost(_activity, url).setListener(this).addApplicationInfo(new FZApplicationInfo(_activity)).addLocalInfo(
                    new FZLocaleInfo()).addUserInfo(user).addAddress(address).execute();
        } else if (v.getId() == getId("fz_next_btn")) {
            if (validateFields()) {
                hideKeyboard();
                action = AddressAction.UPDATE;
                progressBar.setVisibility(View.VISIBLE);
                // Call WebService
                final String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_UPDATE_ADDRESS, _activity);
                new FZWebServicePost(_activity, url).setListener(this).addApplicationInfo(new FZApplicationInfo(_activity)).addLocalInfo(
                        new FZLocaleInfo()).addUserInfo(user).addAddress(updateAddressFromFields()).execute();
            } else {
                showMessage(getStringId("fz_alert_msg_fieldsNotBlank"));
            }
        }
    }

    @Override
    public void onReceive(final String response) {
        Gson gson = new Gson();
        // The response replaces the user field, which onReceiveUI then reads.
        user = gson.fromJson(response, FZUser.class);
        // Store the user if logged
        if (user.logged()) {
            user.storeUser(_activity);
            dismiss();
        }
    }

    @Override
    public void onReceiveUI(String response) {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            // Only the last action chosen decides the callback; with none set, the listener is not
            // called.
            if (action == AddressAction.UPDATE) {
                listener.onUpdateAddressCreate(user.isLogged());
            } else if (action == AddressAction.DELETE) {
                listener.onDeleteAddressCreate(user.logged());
            }
        }
        dismiss();
    }

    @Override
    public void onError(FZException ex) {
        progressBar.setVisibility(View.GONE);
        super.onError(ex);
    }

    private boolean validateFields() {
        boolean res = false;
        if (checkFieldFilled(addressLine1Field) && checkFieldFilled(firstNameField) && checkFieldFilled(lastNameField) && checkFieldFilled(
                cityField) && checkFieldFilled(postalCodeField)) {
            if (countryField.getText() != null && !countryField.getText().toString().equals("")) {
                res = true;
            } else {
                countryField.setError(addressLine1Field.getErrorMessage());
            }

        }
        return res;
    }

    private boolean checkFieldFilled(FZEditText field) {
        if (!field.isFilled()) {
            field.showError();
            return false;
        }
        return true;
    }

    private FZAddress updateAddressFromFields() {
        address.setAddress1(addressLine1Field.getTextString());
        address.setAddress2(addressLine2Field.getTextString());
        address.setFirstname(firstNameField.getTextString());
        address.setLastname(lastNameField.getTextString());
        address.setCity(cityField.getTextString());
        address.setPostalCode(postalCodeField.getTextString());
        address.setState(stateField.getTextString());
        address.setCountryId(countryId);
        return address;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showCountryPicker();
        }
    }

    public interface FZOnUpdateAddressListener {
        public void onUpdateAddressCreate(boolean success);
        public void onDeleteAddressCreate(boolean success);
    }

    /**
     * Set by the button that was tapped and read when the response arrives.
     */
    enum AddressAction {
        UPDATE, DELETE;
    }
}
