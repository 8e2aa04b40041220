/*
 * Shows the available 3D products as a paged row of tiles, lets the user pick one, and passes that
 * choice to the size-selection screen. The resource manager's state decides when the list appears.
 * While it is still loading, this activity listens and builds the picker once loading ends, and a
 * single resource skips the picker entirely. The pager asks getView for each page, built from that
 * slice of the list, and selection is kept as an absolute index so it survives page rebuilds. When
 * size selection returns with LOAD_PAYMENT set, payment opens and this screen finishes, clearing
 * images, files and the cart.
 */
package com.bratero.shop.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZResourceState;
import com.bratero.shop.utils.FZImageCache;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.bratero.shop.utils.ui.FZHorizontalPager;
import com.bratero.shop.utils.ui.FZImage;
import com.bratero.shop.utils.ui.FZTextView;

import java.util.List;

@SuppressLint("Registered")
public class FZProductSelectActivity extends FZActivity implements View.OnClickListener, FZResourceManager.FZResourceStateChangeListener, FZHorizontalPager.OnScreenSwitchListener
{
	private static final String LOG_TAG = FZProductSelectActivity.class.getSimpleName();

	/**
	 * This flag is reset on every creation and read after REQUEST_CODE returns, to decide whether
	 * to open payment.
	 */
	public static boolean LOAD_PAYMENT = false;

	private LayoutInflater inflater;

	private int itemsPerPage;

	private List<FZ3DResource> resources;

	private FZHorizontalPager pager;
	private int pageCount;

	private View progressBar;
	private FZTextView selectedText;
	private FZImage selectedImage;
	/**
	 * Opaque green, applied with MULTIPLY so the selected name's background is tinted rather than
	 * replaced.
	 */
	private int highlightColor = 0xFF00FF00;
	/**
	 * -1 means nothing is selected, and the next button ignores clicks until a tile has been
	 * tapped.
	 */
	private int selectedIndex = -1;

	private ImageView arrowLeft, arrowRight;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView("fz_product_select");

		progressBar = findViewById("fz_progressbar");

		pager = (FZHorizontalPager) findViewById("fz_select_pager");

		arrowLeft = (ImageView) findViewById("fz_arrow_left");
		arrowRight = (ImageView) findViewById("fz_arrow_right");

		inflater = LayoutInflater.from(this);
		setTitle(getString("fz_navbar_title_choose3D"));

		// How many 175sp tiles fit across the screen, rounded down and capped at four. Example: on
		// a 1080px-wide screen where 175sp is 525px, this gives 2.05, so 2 tiles per page.
		itemsPerPage = (int) ((1.0d * FZTools.getScreenWidth(this)) / FZTools.spToPixels(this, 175));
		if (itemsPerPage > 4)
			itemsPerPage = 4;
		FZLogger.d(LOG_TAG, "Item per page = " + itemsPerPage);

		// Acts on the manager's current state; if it is still loading, later changes arrive
		// through onStateChanged and pass through the same switch.
		handleResourceState(_resManager.getState());

		// set the flag to false
		LOAD_PAYMENT = false;

		// next button setup
		setNextButton(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (selectedIndex >= 0 && resources != null)
				{
					if (!FZShopManager.getInstance().isDefined())
					{
						// With no shop data yet, the retry action clicks the next button again, so
						// this check is repeated rather than size selection being opened directly.
						FZTools.retryConnection(FZProductSelectActivity.this, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								v.performClick();
							}
						});
					}
					else
					{
						FZ3DResource res = resources.get(selectedIndex);
						openSizeSelect(res);
					}
				}
			}
		});

		new FZIntroDialog(this).show();
	}

	private void showResources()
	{
		if (FZResourceManager.getInstance().hasSingleResource())
		{
			// With one resource there is nothing to choose, so the picker is skipped and size
			// selection opens at once.
			openSizeSelect(resources.get(0));
		}
		else
		{
			setupPager();
		}
	}

	private void setupPager()
	{
		progressBar.setVisibility(View.GONE);
		progressBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		// Pages needed to hold every resource. Example: 7 resources at 3 per page gives ceil(2.33)
		// = 3 pages, the last holding one tile.
		pageCount = (int) Math.ceil((1.0d * resources.size()) / itemsPerPage);
		pager.setNbChild(0, pageCount);
		pager.setOnScreenSwitchListener(this, 0);
	}

	private void openSizeSelect(FZ3DResource resource)
	{
		if (resource != null)
		{
			// The intent carries no extras, so the selection reaches the size screen through the
			// resource manager.
			_resManager.setSelectedresource(resource);

			Intent i = new Intent(this, FZSizeSelectActivity.class);
			startActivityForResult(i, REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code with LOAD_PAYMENT true moves on to payment; finishing afterwards
		// means back from payment does not return to the picker.
		if (requestCode == REQUEST_CODE && LOAD_PAYMENT)
		{
			startActivity(new Intent(this, FZPaymentActivity.class));
			finish();
		}
		else if (FZResourceManager.getInstance().hasSingleResource())
		{
			finish();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (resources != null)
		{
			// The tag is the absolute resource index set in getView, not the position on the page.
			// Tapping the tile that is already selected changes nothing; a new tile is highlighted
			// and the previous highlight is cleared.
			int index = (Integer) v.getTag();
			if (index != selectedIndex)
			{
				FZImage image = (FZImage) v.findViewById(getId("fz_preview_image"));
				image.setSelected(true);

				FZTextView text = (FZTextView) v.findViewById(getId("fz_preview_name"));
				text.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
				text.invalidate();

				// These are null on the first selection; getView also reapplies the highlight from
				// selectedIndex whenever it builds a page.
				if (selectedImage != null)
				{
					selectedImage.setSelected(false);
				}
				if (selectedText != null)
				{
					selectedText.getBackground().clearColorFilter();
					selectedText.invalidate();
				}
				selectedImage = image;
				selectedText = text;
				selectedIndex = index;
			}
		}
	}

	private void handleResourceState(FZResourceState state)
	{
		switch (state)
		{
			case NOT_DEFINED:
				FZLogger.w(LOG_TAG, "Resources have not been initialized! Call setResources or setDistantResources before calling show.");
				break;
			case LOADING:
				FZLogger.i(LOG_TAG, "Resources are loading! Plug-in will show when loading has finished.");
				// Registers for later state changes; the LOADED branch removes it again.
				FZResourceManager.getInstance().addListener(FZProductSelectActivity.this);
				break;
			case LOADED:
				FZResourceManager.getInstance().removeListener(FZProductSelectActivity.this);
				resources = _resManager.getResources();

				// runOnUiThread runs this at once when already on the UI thread, as from onCreate,
				// and otherwise posts it there, as for a listener callback.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						findViewById("fz_progressbar").setVisibility(View.GONE);
						showResources();
					}
				});
				break;
			case LOADING_ERROR:
				FZLogger.e(LOG_TAG, "Resources have not been initialized! There was an error while loading.");
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Loading failed, so the only button closes the screen.
						new AlertDialog.Builder(FZProductSelectActivity.this).setTitle(getStringId("fz_label_information")).setMessage(getStringId("fz_alert_msg_errorShopProductsConnectRequired")).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();

							}
						}).create().show();
					}
				});
				break;
			default:
				break;
		}
	}

	@Override
	public void onStateChanged(FZResourceState state)
	{
		handleResourceState(state);
	}

	@Override
	public void finish()
	{
		// Each call to finish, including the payment hand-off and the error dialog, drops the
		// listener and empties the image cache, the main folder's contents and the cart before
		// closing.
		FZResourceManager.getInstance().removeListener(this);

		FZImageCache.clear();
		FZFileManager.deleteMainFolderContent();

		FZCartManager.clear();

		super.finish();
	}

	@Override
	public void onExitView(int position, View convertView)
	{
	}

	@Override
	public void onDisplayView(int position, View convertView)
	{
		// An arrow shows only where another page exists in that direction; with a single page both
		// are hidden.
		arrowLeft.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
		arrowRight.setVisibility((position == pageCount - 1) ? View.GONE : View.VISIBLE);
	}

	@Override
	public View getView(int position, View convertView)
	{
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.setGravity(Gravity.CENTER);

		// The page position maps to a slice of the list. Example: at 3 per page, position 2 covers
		// indices 6 to 8; with 7 resources only index 6 is built, leaving a shorter last row.
		for (int i = 0; i < itemsPerPage; i++)
		{
			int index = i + (itemsPerPage * position);
			if (index < resources.size())
			{
				LinearLayout layout = (LinearLayout) inflater.inflate(getLayout("fz_preview_item"), null);
				FZ3DResource res = resources.get(index);

				FZImage image = (FZImage) layout.findViewById(getId("fz_preview_image"));
				TextView text = (TextView) layout.findViewById(getId("fz_preview_name"));

				boolean isSelected = (index == selectedIndex);

				image.setProgressMargin(150);
				// The image height is 60% of the value from FZTools.getScreenMinimum.
				image.setHeight((int) (0.6 * FZTools.getScreenMinimum(this)));

				new FZImageCache(image, res.getForPreview()).execute();

				text.setText(res.get3DModelName());

				// Selection is restored from selectedIndex, so a chosen tile stays highlighted
				// when its page is built again.
				if (isSelected)
				{
					image.setSelected(true);
					text.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
				}
				else
				{
					image.setSelected(false);
					text.getBackground().clearColorFilter();
				}

				// The absolute index goes in the tag for onClick to read back.
				layout.setTag(index);
				layout.setOnClickListener(this);
				mainLayout.addView(layout);

				// A weight of 1.0 on each tile lets the tiles of a row share its width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				layout.setLayoutParams(params);
			}
		}

		return mainLayout;
	}
}
