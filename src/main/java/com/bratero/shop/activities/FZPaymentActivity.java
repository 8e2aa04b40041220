package com.bratero.shop.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratero.shop.dao.FZUrlHelper;
import com.bratero.shop.dao.FZUrlType;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.dao.FZWebServicePost;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZPendingOrder;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.bratero.shop.utils.ui.FZButton;
import com.bratero.shop.utils.ui.FZTextView;

@SuppressLint("DefaultLocale")
public class FZPaymentActivity extends FZActivity implements View.OnClickListener, FZWebServiceListener
{
	private static final String LOG_TAG = FZPaymentActivity.class.getSimpleName();

	private WebView webView;

	private View progressBar;

	private FZTextView infoText1, infoText2;

	private FZButton backButton;

	/**
	 * Static so the launching screen can hand over the order before this activity exists; every
	 * submission, each retry included, reads whatever was last set.
	 */
	private static FZPendingOrder pendingOrder;

	enum PaymentResult
	{
		AUTHORIZED, REFUSED, CANCELED, PENDING, ERROR
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView("fz_payment");

		setTitle(getString("fz_navbar_title_chekout"));

		webView = (WebView) findViewById("fz_webview");
		progressBar = findViewById("fz_progressbar");

		infoText1 = (FZTextView) findViewById("fz_payment_info1");
		infoText2 = (FZTextView) findViewById("fz_payment_info2");

		backButton = (FZButton) findViewById("fz_btn_back_to_game");
		backButton.setOnClickListener(this);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		// Form data and passwords typed into the payment page are not stored, and any form data
		// the WebView already holds is cleared.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.clearFormData();

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// With no cache, each load of the payment page is fetched fresh.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		setTitle(getString("fz_navbar_title_congratz"));
		showNextButton(false);

		// Submission starts without user action; the progress bar stays up until onReceiveUI or
		// onError hides it.
		submitOrder();
	}

	public static void setOrder(FZPendingOrder pendingOrder)
	{
		FZPaymentActivity.pendingOrder = pendingOrder;
	}

	private void submitOrder()
	{
		progressBar.setVisibility(View.VISIBLE);

		String url = FZUrlHelper.getUrl(FZUrlType.ORDER_PAYMENT, this);
		FZWebServicePost connexion = new FZWebServicePost(this, url);
		// The long timeout applies to this request only; onReceiveUI treats the response body as
		// an HTML page.
		connexion.setListener(this).addApplicationInfo(new FZApplicationInfo(this)).addLocalInfo(new FZLocaleInfo()).addUserInfo(FZUser.getUser(this)).addPendingOrderNoFile(pendingOrder).setLongTimeout(true).execute();
	}

	private void showErrorDialog(Context context, int resourceMessage)
	{
		// Not cancelable, so the user must choose retry, which posts the order again and loads a
		// new page, or exit, which closes the screen.
		new AlertDialog.Builder(context).setMessage(resourceMessage).setPositiveButton(getString("fz_alert_btn_retry"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				submitOrder();
			}
		}).setNegativeButton(getString("fz_alert_btn_exit"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		}).setCancelable(false).show();
	}

	@Override
	public void onReceive(String response)
	{
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onReceiveUI(String response)
	{
		progressBar.setVisibility(View.GONE);
		final WebViewClient client = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				FZLogger.d(LOG_TAG, url);
				boolean result;

				if (!isPaymentDone(url))
				{
					result = super.shouldOverrideUrlLoading(view, url);
				}
				else
				{
					PaymentResult event = parseResult(url);
					handleResult(event);

					result = true;
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}
		};
		webView.setWebViewClient(client);
		// The page is shown from the response string rather than fetched from a URL.
		webView.loadDataWithBaseURL(null, response, "text/html", "UTF-8", null);
	}

	@Override
	public void onError(FZException e)
	{
		// No retry dialog is shown here; pressing back while the page is visible opens the cancel
		// dialog, whose retry resubmits the order.
		progressBar.setVisibility(View.GONE);
		FZTools.showMessage(this, e.getMessage());
	}

	private boolean isPaymentDone(String url)
	{
		return url.contains("bratero://paymentDone");
	}

	private PaymentResult parseResult(String url)
	{
		return url.contains("authResult=AUTHORISED") ? PaymentResult.AUTHORIZED : url.contains("authResult=REFUSED") ? PaymentResult.REFUSED : url.contains("authResult=CANCELLED") ? PaymentResult.CANCELED : url.contains("authResult=PENDING") ? PaymentResult.PENDING : url.contains("authResult=ERROR") ? PaymentResult.ERROR : PaymentResult.PENDING;
	}

	private void handleResult(PaymentResult event)
	{
		// Only AUTHORIZED and PENDING hide the WebView, and that visibility is what onBackPressed
		// checks to choose between leaving and asking.
		switch (event)
		{
			case AUTHORIZED:
				infoText1.setText(getString("fz_label_willReceive"));
				infoText2.setText(getString("fz_label_updateByEmail"));
				webView.setVisibility(View.GONE);
				break;
			case CANCELED:
				showErrorDialog(this, getStringId("fz_alert_msg_wantQuit"));
				break;
			case ERROR:
				showErrorDialog(this, getStringId("fz_alert_msg_errorPayment"));
				break;
			case PENDING:
				infoText1.setText(getString("fz_label_orderReceived"));
				infoText2.setText(getString("fz_label_paymentPending"));
				webView.setVisibility(View.GONE);
				break;
			case REFUSED:
				showErrorDialog(this, getStringId("fz_alert_msg_paymentRefused"));
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Once a result screen hides the page, back leaves as its button does. Before, it opens
		// the same retry/exit dialog as a cancelled payment.
		if (webView.getVisibility() == View.GONE)
			finish();
		else
			handleResult(PaymentResult.CANCELED);
	}

	@Override
	public void onClick(View v)
	{
		// The back-to-game button is the only view given this listener here, so any click closes
		// the screen.
		finish();
	}
}
