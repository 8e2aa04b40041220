/*
 * Shows a login form and posts the typed login and password, with application and locale info, to
 * the consumer authentication service. A click on the next button starts the request. onReceive
 * parses the reply into the user field, and onReceiveUI reads that field, so onReceive must have
 * run first. A logged-in user is stored and the dialog closed, and in every case the listener is
 * told the result. The forgot-password button only hands control to the listener.
 */
package com.bratero.shop.activities;

import android.view.View;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.utils.ui.FZEditText;
import com.google.gson.Gson;

/**
 * Dialog for user login.
 */
public class FZLoginDialog extends FZDialog implements View.OnClickListener {

  /**
   * Implemented by the host activity; onLogin receives isLogged() of the user parsed from the
   * reply.
   */
  public interface FZOnLoginListener {
    public void onLogin(boolean result);

    public void onLostPassword();
  }

  private View progressBar;
  private FZEditText passwordField;
  private FZEditText loginField;
  private FZOnLoginListener listener;
  /**
   * User parsed from the last reply; onReceive never leaves it null, and buildUser destroys it
   * before the next attempt.
   */
  private FZUser user;

  /**
   * The generic bound makes the caller both the host activity and the login listener.
   */
  public <T extends FZActivity & FZOnLoginListener> FZLoginDialog(T context) {
    super(context);
    listener = context;
    setContentView("fz_login");
    loginField = (FZEditText) findViewById("fz_user_login");
    passwordField = (FZEditText) findViewById("fz_user_password");
    progressBar = findViewById("fz_progressbar");
    findViewById("fz_btn_forgot_password").setOnClickListener(this);
    setWindowTitle(getString("fz_navbar_title_accountLogin"));
    setNextButton(getStringId("fz_btn_login"));
    setNextButtonListener(this);
  }

  /**
   * Returns the typed login, or an empty string when the field or its text is null, so callers
   * need no checks.
   */
  public String getLogin() {
    return loginField != null && loginField.getText() != null ? loginField
        .getText().toString() : "";
  }

  @Override
  public void onClick(View v) {
    // The progress bar stays visible until onReceiveUI or onError hides it.
    if (v.getId() == getId("fz_next_btn")) {
      hideKeyboard();
      progressBar.setVisibility(View.VISIBLE);
      FZLocaleInfo localeInfo = new FZLocaleInfo();
      String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_AUTH, _activity);
      FZWebServicePost wsPost = new FZWebServicePost(_activity, url);
      wsPost.setListener(this).addApplicationInfo(new FZApplicationInfo(_activity))
          .addLocalInfo(localeInfo).addUserInfo(buildUser()).execute();
    } else if (v.getId() == getId("fz_btn_forgot_password") && listener != null) {
      // Only forwarded when a listener is set; this dialog stays open.
      listener.onLostPassword();
    }

  }

  /**
   * Calls destroy on the user from an earlier reply, then builds a new one from the fields; if
   * either field's text is null, a user with an empty login and no password is sent.
   */
  private FZUser buildUser() {
    if (user != null)
      user.destroy(_activity);
    return loginField.getText() != null && passwordField.getText() != null ? new FZUser(
        loginField.getText().toString()).setPassword(passwordField.getText()
        .toString()) : new FZUser("");
  }

  @Override
  public void onReceive(String response) {
    // A null Gson result is replaced by a user with a null login, so onReceiveUI can call logged()
    // without a null check.
    Gson gson = new Gson();
    user = gson.fromJson(response, FZUser.class);
    if (user == null)
      user = new FZUser(null);

  }

  @Override
  public void onReceiveUI(String response) {
    progressBar.setVisibility(View.GONE);

    // Only a logged-in reply is stored, with the typed password copied onto the parsed user first.
    if (user.logged()) {
      user.setPassword(passwordField.getTextString());
      user.storeUser(_activity);
      dismiss();
    }
    if (listener != null)
      listener.onLogin(user.isLogged());
  }

  @Override
  public void onError(FZException ex) {
    progressBar.setVisibility(View.GONE);
    // The authentication error message is added to the exception before the base dialog handles
    // it.
    String msg = getString("fz_alert_msg_errorUserAuth");
    super.onError(ex.addMessage(msg));
  }

}
