/*
 * Runs password recovery in two requests. The recover button posts the login to the lost-password
 * service. The next button then posts the mailed token, the new password and the login to the
 * update service. The step field records which request was sent last, and both onReceive and
 * onReceiveUI switch on it to parse and handle the reply. The recovery content parsed from the
 * first reply is filled with the form values and sent as the body of the second request, so the
 * second step depends on a first reply. The next button stays disabled until that reply arrives.
 */
package com.bratero.shop.activities;

import android.view.View;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZRecoveryUserContent;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.utils.ui.FZButton;
import com.bratero.shop.utils.ui.FZEditText;
import com.google.gson.Gson;

/**
 * Class for Lost Password Dialog Window
 */
public class FZLostPassDialog extends FZDialog implements View.OnClickListener {

  public interface FZOnLostPassListener {
    void onLostPassQuery(boolean success);
  }

  /**
   * Enumeration for Actual State on user recovery process.
   */
  enum RecoveryStep {
    REQUEST_TOKEN,
    UPDATE_PASS
  }

  private FZEditText loginField;
  private FZEditText tokenField;
  private FZEditText newPassField;
  /**
   * Set just before each request is sent; both reply handlers read it to choose how to treat the
   * response.
   */
  RecoveryStep step;
  FZButton nextButton;
  FZButton recoverButton;
  private FZOnLostPassListener listener;
  private FZUser user;
  /**
   * Parsed from the token request's reply; the update request fills in and sends this same object.
   */
  private FZRecoveryUserContent recoveryContent;
  View progressBar;

  public <T extends FZActivity & FZOnLostPassListener> FZLostPassDialog(T context) {
    super(context);
    listener = context;
    setContentView("fz_user_lost_pwd");
    setWindowTitle(getString("fz_navbar_title_accountRecover"));
    step = RecoveryStep.REQUEST_TOKEN;
    loginField = (FZEditText) findViewById("fz_user_login");
    tokenField = (FZEditText) findViewById("fz_key");
    newPassField = (FZEditText) findViewById("fz_new_pass");
    nextButton = (FZButton) findViewById("fz_next_btn");
    recoverButton = (FZButton) findViewById("fz_btn_recover");
    nextButton.setText(getString("fz_btn_update"));
    // Kept disabled until the token reply arrives, because the update step writes into
    // recoveryContent.
    nextButton.setEnabled(false);
    progressBar = findViewById("fz_progressbar");
    // The login field shows the not-blank error from the start.
    loginField.setError(getString("fz_alert_msg_fieldsNotBlank"));
    nextButton.setOnClickListener(this);
    recoverButton.setOnClickListener(this);
  }

  /**
   * Prefills the login and returns this, so it can be chained after the constructor.
   */
  public FZLostPassDialog setLogin(String loginStr) {
    loginField.setText(loginStr);
    return this;
  }

  @Override
  public void onClick(View v) {
    // Recover button: sends the login with an empty password. The step is reset to REQUEST_TOKEN
    // so a repeated request is parsed as a token reply.
    if (v.getId() == getId("fz_btn_recover")) {
      hideKeyboard();
      String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_LOST_PWD, _activity);
      progressBar.setVisibility(View.VISIBLE);
      step = RecoveryStep.REQUEST_TOKEN;
      FZWebServicePost wsPost = new FZWebServicePost(_activity, url);
      wsPost.setListener(this).addApplicationInfo(new FZApplicationInfo(_activity))
          .addLocalInfo(new FZLocaleInfo())
          .addUserInfo(new FZUser(loginField.getText().toString()).setPassword(""))
          .execute();
    } else if (v.getId() == getId("fz_next_btn") && !tokenField.isEmpty()
        && !newPassField.isEmpty() && !loginField.isEmpty()) {
      String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_UPDATE_LOST_PWD, _activity);
      recoveryContent.setPassword(newPassField.getText().toString());
      recoveryContent.setUsername(loginField.getText().toString());
      recoveryContent.setTokenMail(tokenField.getText().toString());
      progressBar.setVisibility(View.VISIBLE);
      step = RecoveryStep.UPDATE_PASS;
      FZWebServicePost wsPost = new FZWebServicePost(_activity, url);
      wsPost.setListener(this).addApplicationInfo(new FZApplicationInfo(_activity))
          .addLocalInfo(new FZLocaleInfo()).addRecoveryUserContent(recoveryContent)
          .execute();
    }
  }

  @Override
  public void onReceive(String response) {
    Gson gson = new Gson();
    switch (step) {
      case REQUEST_TOKEN:
        recoveryContent = gson.fromJson(response, FZRecoveryUserContent.class);
        break;
      case UPDATE_PASS:
        user = gson.fromJson(response, FZUser.class);
        // An empty reply becomes an empty user, which onReceiveUI reports as a failure.
        if (user == null)
          user = new FZUser(null);
        break;
    }
  }

  @Override
  public void onReceiveUI(String response) {
    switch (step) {
      // After the token reply the update fields become mandatory, next is enabled and recover is
      // disabled. This moves the form to its second step whatever the reply contained.
      case REQUEST_TOKEN:
        showMessage(getStringId("fz_alert_msg_tokenByEmail"));
        nextButton.setEnabled(true);
        tokenField.setMandatory(true);
        newPassField.setMandatory(true);
        recoverButton.setEnabled(false);
        break;
      case UPDATE_PASS:
        // Only a logged-in user is stored, with the new password. The dialog is not dismissed
        // here; the listener receives the outcome.
        if (user.logged()) {
          user.setPassword(newPassField.getTextString());
          user.storeUser(_activity);
        }
        if (listener != null)
          listener.onLostPassQuery(user.isLogged());
        break;
    }
    // Hidden after either step has been handled.
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onError(FZException ex) {
    // The step and button states are left unchanged, so the user can retry the same step.
    progressBar.setVisibility(View.GONE);
    super.onError(ex);
  }
}
