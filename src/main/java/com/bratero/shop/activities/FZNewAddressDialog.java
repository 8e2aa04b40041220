/*
 * Collects a postal address and posts it, with the stored user, to the add-address service. The
 * country is chosen from the shop's country list in a single-choice picker. The country field
 * cannot be typed in: gaining focus or a click while focused opens the picker. The picker sets
 * both the shown label and selectedCountryId. On the validate button the form is checked field by
 * field, and a request is sent only when it passes. The reply is parsed into a user; a logged-in
 * user is stored and the dialog closed, and the listener is told the outcome.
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

/**
 * Dialog for adding a new address to the user.
 */
public class FZNewAddressDialog extends FZDialog implements View.OnClickListener,
    View.OnFocusChangeListener {

  public interface FZOnNewAddressListener {
    public void onNewAddressCreate(boolean isLogged);
  }

  private View progressBar;
  private FZEditText firstNameField;
  private FZEditText lastNameField;
  private FZEditText addressLine1Field;
  private FZEditText addressLine2Field;
  private FZEditText cityField;
  private FZEditText postalCodeField;
  private FZEditText stateField;
  private EditText countryField;
  /**
   * Id of the chosen country, sent with the address. It stays 0 until a pick, and becomes -1 if
   * the picked label matches no country.
   */
  private int selectedCountryId;
  private Map<String, FZCountry> countries;
  /**
   * Labels in the map's value iteration order; positions in the picker index into this array.
   */
  private String[] countryLabels;
  private FZOnNewAddressListener listener;
  private FZUser user;

  public <T extends FZActivity & FZOnNewAddressListener> FZNewAddressDialog(
      T context) {
    super(context);
    listener = context;
    setContentView("fz_address");
    progressBar = findViewById("fz_progressbar");
    firstNameField = (FZEditText) findViewById("fz_firstname");
    lastNameField = (FZEditText) findViewById("fz_lastname");
    addressLine1Field = (FZEditText) findViewById("fz_address_line1");
    addressLine2Field = (FZEditText) findViewById("fz_address_line2");
    cityField = (FZEditText) findViewById("fz_address_city");
    postalCodeField = (FZEditText) findViewById("fz_address_postalcode");
    stateField = (FZEditText) findViewById("fz_address_state");
    countryField = (EditText) findViewById("fz_address_country");
    // Read once here, and the labels are built from it right away.
    countries = FZShopManager.getInstance().getShop().getCountries();
    countryLabels = getCountryLabels();
    // With a null key listener the keyboard cannot edit the field, so the country can only be set
    // through the picker.
    countryField.setKeyListener(null);
    countryField.setOnFocusChangeListener(this);
    countryField.setOnClickListener(this);
    setWindowTitle(getString("fz_navbar_title_addAddress"));
    setNextButton(getStringId("fz_navbar_btn_validate"));
    // The stored user is sent with the add-address request; the reply replaces it.
    user = FZUser.getUser(_activity);
    findViewById("fz_next_btn").setOnClickListener(this);
    // The shared address layout has a delete button that this dialog hides.
    findViewById("fz_btn_delete").setVisibility(View.GONE);

  }

  /**
   * Builds the picker labels from the map's values; an empty map gives an empty array.
   */
  private String[] getCountryLabels() {
    List<String> array = new ArrayList<String>();
    for (FZCountry c : countries.values())
      array.add(c.getLabel());
    return array.toArray(new String[array.size()]);
  }

  /**
   * Matches labels ignoring case and returns the first hit; returns -1 when no country has that
   * label.
   */
  private int findCountryId(String label) {
    for (FZCountry c : countries.values())
      if (c.getLabel().equalsIgnoreCase(label))
        return c.getId();
    return -1;
  }

  private void showCountryPicker() {
    hideKeyboard();
    // The first item starts checked, so pressing OK without choosing selects the first label.
    new AlertDialog.Builder(_activity)
        .setSingleChoiceItems(countryLabels, 0, null)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                int selectedPosition = ((AlertDialog) dialog).getListView()
                    .getCheckedItemPosition();
                // For example, choosing position 2 looks up the id of the country labelled
                // countryLabels[2], then shows that same label.
                selectedCountryId = findCountryId(countryLabels[selectedPosition]);
                countryField.setText(countryLabels[selectedPosition]);
              }
            }).show();
  }

  @Override
  public void onClick(View v) {
    // A click opens the picker only when the field already has focus; gaining focus opens it
    // through onFocusChange.
    if (v.getId() == getId("fz_address_country") && v.hasFocus())
      showCountryPicker();
    // An invalid form shows the blank-fields message, and the failing field also shows its own
    // error from validateField.
    if (v.getId() == getId("fz_next_btn"))
      if (validateForm()) {
        hideKeyboard();
        progressBar.setVisibility(View.VISIBLE);
        String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_ADD_ADDRESS, _activity);
        FZWebServicePost wsPost = new FZWebServicePost(_activity, url);
        wsPost.setListener(this).addApplicationInfo(new FZApplicationInfo(_activity))
            .addLocalInfo(new FZLocaleInfo()).addUserInfo(user)
            .addAddress(buildAddress()).execute();
      } else {
        showMessage(getStringId("fz_alert_msg_fieldsNotBlank"));
      }
  }

  @Override
  public void onReceive(String response) {
    Gson gson = new Gson();
    user = gson.fromJson(response, FZUser.class);
    // An empty reply becomes an empty user, which onReceiveUI reports as a failure.
    if (user == null)
      user = new FZUser(null);
  }

  @Override
  public void onReceiveUI(String response) {
    progressBar.setVisibility(View.GONE);

    // The dialog is dismissed only on success; on failure the form stays filled for another try.
    if (user.logged()) {
      user.storeUser(_activity);
      dismiss();
    }
    if (listener != null)
      listener.onNewAddressCreate(user.isLogged());
  }

  @Override
  public void onError(FZException ex) {
    progressBar.setVisibility(View.GONE);
    super.onError(ex);
  }

  // Stops at the first empty field; the country is only checked once the others are filled.
  private boolean validateForm() {
    boolean allRight = false;
    if (validateField(addressLine1Field) && validateField(firstNameField)
        && validateField(lastNameField) && validateField(cityField)
        && validateField(postalCodeField)) {
      if (countryField.getText() != null && !countryField.getText().toString().equals("")) {
        allRight = true;
      } else {
        countryField.setError(addressLine1Field.getErrorMessage());
      }
    }
    return allRight;
  }

  /**
   * Shows the field's own error and returns false when it is not filled.
   */
  private boolean validateField(FZEditText field) {
    if (!field.isFilled()) {
      field.showError();
      return false;
    }
    return true;
  }

  /**
   * Optional fields are copied as their text strings, and the country is sent by id, not label.
   */
  private FZAddress buildAddress() {
    FZAddress _address = new FZAddress();
    _address.setAddress1(addressLine1Field.getTextString());
    _address.setAddress2(addressLine2Field.getTextString());
    _address.setFirstname(firstNameField.getTextString());
    _address.setLastname(lastNameField.getTextString());
    _address.setCity(cityField.getTextString());
    _address.setPostalCode(postalCodeField.getTextString());
    _address.setState(stateField.getTextString());
    _address.setCountryId(selectedCountryId);
    return _address;
  }


  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Opens the picker only when focus is gained; losing focus does nothing.
    if (hasFocus)
      showCountryPicker();
  }
}
