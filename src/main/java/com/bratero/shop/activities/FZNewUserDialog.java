/*
 * Reuses the login layout, with the forgot-password button hidden, to post a new login and
 * password to the account-creation service. A click builds the user and sends it. onReceive parses
 * the reply, and for a logged-in user stores it with the typed password and dismisses the dialog.
 * onReceiveUI then hides the progress bar and reports the result to the listener, reading the user
 * that onReceive set.
 */
package com.bratero.shop.activities;

import android.view.View;
import android.widget.EditText;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZUser;
import com.google.gson.Gson;

/**
 * Dialog for creating a new user account.
 */
public class FZNewUserDialog extends FZDialog implements View.OnClickListener {

  public interface FZOnNewuserListener {
    public void onNewUserCreate(boolean success);
  }

  private View progressBar;
  private EditText passwordField;
  /**
   * These are plain EditText fields, so they are read through getText().
   */
  private EditText loginField;
  private FZOnNewuserListener listener;
  private FZUser user;

  public <T extends FZActivity & FZOnNewuserListener> FZNewUserDialog(T context) {
    super(context);
    listener = context;
    setContentView("fz_login");
    loginField = (EditText) findViewById("fz_user_login");
    passwordField = (EditText) findViewById("fz_user_password");
    progressBar = findViewById("fz_progressbar");
    findViewById("fz_btn_forgot_password").setVisibility(View.GONE);
    setWindowTitle(getString("fz_navbar_title_accountCreate"));
    setNextButton(getStringId("fz_btn_create"));
    findViewById("fz_next_btn").setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == getId("fz_next_btn")) {
      hideKeyboard();
      progressBar.setVisibility(View.VISIBLE);
      String url = FZUrlHelper.getUrl(FZUrlType.CONSUMER_NEW_USER, _activity);
      FZWebServicePost wsPost = new FZWebServicePost(_activity, url);
      wsPost.setListener(this).addApplicationInfo(new FZApplicationInfo(_activity))
          .addLocalInfo(new FZLocaleInfo()).addUserInfo(buildUser()).execute();
    }
  }


  /**
   * Calls destroy on the user from a previous reply. If either field's text is null, a user with
   * an empty login is sent.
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
    Gson gson = new Gson();
    user = gson.fromJson(response, FZUser.class);

    // Storing and dismissing happen here, so by the time onReceiveUI tells the listener, the user
    // is already stored.
    if (user.logged()) {
      user.setPassword(passwordField.getText().toString());
      user.storeUser(_activity);
      dismiss();
    }
  }

  @Override
  public void onReceiveUI(String response) {
    progressBar.setVisibility(View.GONE);
    // The listener is told whether the new account is logged in.
    if (listener != null)
      listener.onNewUserCreate(user.isLogged());
  }

  @Override
  public void onError(FZException ex) {
    // Hides the progress bar and leaves the dialog open for another attempt.
    progressBar.setVisibility(View.GONE);
    super.onError(ex);
  }
}
