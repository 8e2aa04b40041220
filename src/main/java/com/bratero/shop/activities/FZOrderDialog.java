/*
 * Shows the progress of uploading a pending order. Showing the dialog starts the upload: show
 * posts the user and pending order to the order-upload service and passes this dialog as progress
 * listener. onUpdateProgress then moves the bar and the percentage text. The reply body is
 * ignored, and any reply is reported to the listener as success. An error is reported and closes
 * the dialog. The dialog cannot be cancelled.
 */
package com.bratero.shop.activities;

import android.view.View;
import android.widget.ProgressBar;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServiceUploadPost;
import com.bratero.shop.dao.connection.FZOnProgressListener;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZPendingOrder;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.ui.FZTextView;

/**
 * Dialog that shows a progress bar and updates its view every time the progress
 * is modified.
 * 
 */
public class FZOrderDialog extends FZDialog implements FZOnProgressListener {

  public interface FZOnUploadListener {
    public void onUpload(boolean success);
  }

  private ProgressBar progressBar;
  private FZOnUploadListener listener;
  private FZTextView percentText;
  private FZTextView progressInfoText;
  private FZPendingOrder pendingOrder;
  private FZUser user;

  public <T extends FZActivity & FZOnUploadListener> FZOrderDialog(T context, FZUser user,
      FZPendingOrder pendingOrder) {
    super(context);
    // Not cancellable, so the user cannot back out mid-upload; the dialog closes itself only on
    // error.
    setCancelable(false);
    setContentView("fz_order_upload");
    progressBar = (ProgressBar) findViewById("fz_progressbar");
    percentText = (FZTextView) findViewById("fz_percent");
    progressInfoText = (FZTextView) findViewById("fz_upload_progress_info");
    setWindowTitle(getString("fz_navbar_title_upload"));
    findViewById("fz_next_btn").setVisibility(View.GONE);
    listener = context;
    this.pendingOrder = pendingOrder;
    this.user = user;
  }

  @Override
  public void show() {
    super.show();
    String url = FZUrlHelper.getUrl(FZUrlType.ORDER_UPLOAD, _activity);
    // This dialog is passed twice: as progress listener in the constructor and as reply listener
    // through setListener.
    FZWebServiceUploadPost wsUploadPost = new FZWebServiceUploadPost(_activity, this, url);
    wsUploadPost.setListener(this).addApplicationInfo(new FZApplicationInfo(_activity))
        .addLocalInfo(new FZLocaleInfo()).addUserInfo(user).addPendingOrder(pendingOrder)
        .execute();
  }

  /**
   * Nothing is parsed; the reply carries no data this dialog uses.
   */
  @Override
  public void onReceive(String response) {}

  /*
   * (non-Javadoc)
   * @see com.bratero.shop.activities.FZDialog#onReceiveUI(java.lang.String)
   */
  @Override
  public void onReceiveUI(String response) {
    // Success is reported as true whatever the response text is, and the dialog is left open.
    if (listener != null)
      listener.onUpload(true);
  }

  @Override
  public void onError(FZException ex) {
    // The error is shown first, then the dialog closes.
    super.onError(ex);
    dismiss();
  }

  /*
   * (non-Javadoc)
   * @see com.bratero.shop.dao.connection.FZOnProgressListener#onUpdateProgress(
   * int)
   */
  @Override
  public void onUpdateProgress(int percent) {
    // For example, 45 sets the bar to 45 and the text to "45%"; from 100 upward the info line
    // switches to the processing label.
    progressBar.setProgress(percent);
    percentText.setText(percent + "%");
    FZLogger.d(FZOrderDialog.class.getSimpleName(), percent + "%");
    if (percent >= 100)
      progressInfoText.setText(getString("fz_label_processing"));

  }
}
