/*
 * Drives the promotion banner: when the shop's discount percentage is positive it shows it as text
 * such as "15%" next to the promotion label, otherwise both labels are hidden, and a tap anywhere
 * on the discount container goes to the listener. It also shows previews of the 3D resources from
 * FZResourceManager, as many as the container width allows.
 */
package com.bratero.shop.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratero.shop.activities.FZActivity;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.utils.FZImageCache;
import com.bratero.shop.utils.FZTools;
import com.bratero.shop.utils.ui.FZImage;
import com.bratero.shop.utils.ui.FZTextView;

import java.util.List;

public class FZDiscountAdapter implements View.OnClickListener {

	private FZTextView flagView;
	private FZTextView promoView;
	private ViewGroup resourceContainer;
	private ViewGroup discountContainer;

	private String discountText;
	private boolean noDiscount;

	private LayoutInflater inflater;

	private FZDiscountListener listener;
	private FZActivity _activity;

	public FZDiscountAdapter(FZActivity activity, FZDiscountListener listener) {
		this.listener = listener;
		this._activity = activity;

		flagView = (FZTextView) activity.findViewById(FZTools.getId("fz_discount_flag"));
		promoView = (FZTextView) activity.findViewById(FZTools.getId("fz_discount_promotion"));
		resourceContainer = (ViewGroup) activity.findViewById(FZTools.getId("fz_discount_resource_container"));
		discountContainer = (ViewGroup) activity.findViewById(FZTools.getId("fz_discount_container"));

		activity.findViewById(FZTools.getId("fz_discount_container")).setOnClickListener(this);

		inflater = LayoutInflater.from(activity);

		int discount = FZShopManager.getInstance().getShop().getPercentDiscount();

		// Zero and negative percentages both count as no discount, and showDiscount can never
		// reveal the labels afterwards.
		noDiscount = discount <= 0;

		if (!noDiscount) {
			discountText = String.format("%d%%", discount);
			flagView.setText(discountText);
		} else {
			flagView.setVisibility(View.GONE);
			promoView.setVisibility(View.GONE);
		}

		this.showResourceImages();
	}

	public void showDiscount(boolean isVisible) {

		int visibility = isVisible && !noDiscount ? View.VISIBLE : View.GONE;
		flagView.setVisibility(visibility);
		promoView.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onPromoClick();
		}
	}

	/**
	 * Shows the images of the 3D resources on the discount container.
	 * 
	 */
	private void showResourceImages() {

		// Number of 100sp wide images fitting in the container, minus a 20sp margin
		int maxWidth = discountContainer.getWidth() - FZTools.spToPixels(_activity, 20);
		int px = FZTools.spToPixels(_activity, 100);

		// If 20sp and 100sp come out as 40 and 200 pixels, a 1440-pixel container gives (1440 -
		// 40) / 200 = 7; before the container is laid out getWidth is 0, the quotient is 0 and no
		// image is added.
		int number = maxWidth / px;

		// Above five, one slot is given up, e.g. 7 becomes 6.
		if (number > 5) {
			number--;
		}

		List<FZ3DResource> _resources = FZResourceManager.getInstance().getResources();

		resourceContainer.removeAllViews();

		if (_resources != null) {
			for (int i = 0; i < _resources.size() && i < number; i++) {
				inflater.inflate(FZTools.getLayout("fz_discount_image"), resourceContainer);
				// Each inflated layout is appended, so child i is the image just added; the
				// layout's root must be an FZImage for this cast.
				FZImage image = (FZImage) resourceContainer.getChildAt(i);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				new FZImageCache(image, _resources.get(i).getForPreview()).execute();
			}
		}
	}

	// #---------INTERFACE---------#
	public interface FZDiscountListener {
		public void onPromoClick();
	}
}
