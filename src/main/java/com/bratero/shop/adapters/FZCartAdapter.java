/*
 * Renders the cart lines into a container and keeps the shipping and total labels in step with
 * them. Line views are inflated in cart order, so child i shows cart line i, and each line's
 * current price is kept as a Double tag on its price view; the total is summed from these tags
 * rather than recomputed. refreshTotal computes shipping, then rewrites the cheapest line's tag
 * with its discount, then sums. Plus and minus clicks change quantities; a removal needing
 * confirmation is finished by the dialog callback, using the clickedLine stored by the view click.
 */
package com.bratero.shop.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZCart;
import com.bratero.shop.model.FZCartLine;
import com.bratero.shop.model.FZComponentComputed;
import com.bratero.shop.model.FZContainer;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.utils.FZImageCache;
import com.bratero.shop.utils.FZTools;
import com.bratero.shop.utils.ui.FZImage;
import com.bratero.shop.utils.ui.FZTextView;

public class FZCartAdapter implements DialogInterface.OnClickListener,
		View.OnClickListener {

	
	private Context _context;
	private LayoutInflater inflater;

	private ViewGroup cartContainer;

	private FZTextView totalPriceView;
	private FZTextView shippingPriceView;

	private double shippingPrice;
	private FZCartLine clickedLine;

	private FZLocaleInfo localeInfo;

	private FZCart cart;
	private FZContainer _shop;
	private String countryCode;
	private FZCartListener listener;

	private boolean shippingIsValid;

	public FZCartAdapter(Activity activity, FZCartListener listener) {

		_context = activity;
		this.listener = listener;

		inflater = LayoutInflater.from(activity);

		cartContainer = (ViewGroup) activity.findViewById(FZTools.getId("fz_cart_container"));
		totalPriceView = (FZTextView) activity.findViewById(FZTools.getId("fz_price_total"));
		shippingPriceView = (FZTextView) activity.findViewById(FZTools.getId("fz_price_shipping"));

		localeInfo = new FZLocaleInfo();

		cart = FZCartManager.getCart();
		
		this._shop = FZShopManager.getInstance().getShop();

		shippingIsValid = false;
	}

	/**
	 * Fills the view for the line at position, inflating it first when create is true; otherwise
	 * that child must already exist. It resets the discount display and writes the undiscounted
	 * line price into the price tag, which applyOneProductDiscount may overwrite later.
	 */
	private void addLineView(int position, boolean create) {

		if (create) {
			// Add new view
			inflater.inflate(FZTools.getLayout("fz_cart_line"), cartContainer);
		}

		FZCartLine line = cart.get(position);

		View child = cartContainer.getChildAt(position);

		// Image
		FZImage image = (FZImage) child.findViewById(FZTools.getId("fz_cart_line_image"));
		if (image.isLoaded() == false) {
			// The image is fetched asynchronously only once per view, so rebinding a line after a
			// quantity change does not reload it.
			new FZImageCache(image, line.getImgPreview()).execute();
		}

		// Description
		FZTextView desc = (FZTextView) child.findViewById(FZTools.getId("fz_cart_line_desc"));
		desc.setText(line.getDescription());

		// Quantity
		FZTextView quantity = (FZTextView) child.findViewById(FZTools.getId("fz_cart_line_quantity"));
		quantity.setText("" + line.getQuantity());

		// Prices
		double linePrice = computeLinePrice(line);

		// Price
		FZTextView price = (FZTextView) child.findViewById(FZTools.getId("fz_cart_line_price_new"));
		price.setText(FZTools.formatPrice(linePrice));
		// This tag, not the text, is what sumLinesPrice adds up.
		price.setTag(linePrice);

		// Discount
		child.findViewById(FZTools.getId("fz_cart_line_price_old")).setVisibility(View.GONE);
		child.findViewById(FZTools.getId("fz_bar_discount")).setVisibility(View.GONE);

		// Set tag to identificate item
		child.findViewById(FZTools.getId("fz_btn_container")).setTag(position);
		child.findViewById(FZTools.getId("fz_btn_plus")).setOnClickListener(this);
		child.findViewById(FZTools.getId("fz_btn_minus")).setOnClickListener(this);
	}

	public FZCart getCart() {
		return cart;
	}

	private FZComponentComputed findComponent(FZCartLine line) {
		return _shop.getComponentComputed(line.getCompId());
	}

	/**
	 * Reads prices back from the views, so it needs one view per line and reflects any discount
	 * written by applyOneProductDiscount.
	 */
	private double sumLinesPrice() {
		double price = 0;
		for (int i = 0; i < cart.line().size(); i++) {
			price += getLinePriceAt(i);
		}
		return price;
	}
	
	public double getCartPrice(){
		return sumLinesPrice();
	}

	/**
	 * Unlike the view-based sum, this uses the unit prices stored on the lines and applies no
	 * discount of its own.
	 */
	public double getPriceTotalBase() {
		double p = 0;
		for (FZCartLine line : cart.line()) {
			p += line.getUnitPrice() * line.getQuantity();
		}
		return p;
	}

	public double getPriceShippingBase() {
		double p = 0;
		for (FZCartLine line : cart.line()) {
			p += line.getShippingUnitPrice() * line.getQuantity();
		}
		return p;
	}

	public double getShippingPrice() {
		return this.shippingPrice;
	}

	private double computeLinePrice(FZCartLine line) {

		FZComponentComputed compC = findComponent(line);
		return line.getQuantity()
				* this._shop.getPrice(compC.getPublicPriceId(), localeInfo.getCurrencyCode());

	}

	private double getLinePriceAt(int position) {
		View child = cartContainer.getChildAt(position);
		return (Double) child.findViewById(FZTools.getId("fz_cart_line_price_new")).getTag();
	}

	public void setShippingIsValid(boolean isValid) {
		this.shippingIsValid = isValid;
	}

	public void setCountryCode(int id) {
		this.countryCode = this._shop.getCountryCode(""+id);
	}

	private void updateShippingPrice() {
		
		this.shippingPrice = 0;
		
		// Without a valid address and a country code the label asks for an address and
		// shippingPrice stays 0, so the total then leaves shipping out.
		if (!shippingIsValid || countryCode == null || this.countryCode.equals("")) {
			shippingPriceView.setText(_context.getString(FZTools.getStringId("fz_label_selectAddress")));	
		} else {

			for (FZCartLine line : cart.line()) {
				FZComponentComputed compC = findComponent(line);
				shippingPrice += line.getQuantity()
						* this._shop.getTiersShipping(compC.getShippingPriceId(),
								localeInfo, countryCode);
			}
			
	
			if (!cart.hasOneProduct()){
				// Carts with more than one product get the shop's shipping percentage off: 20.00
				// of shipping with a 10% discount becomes 18.00.
				shippingPrice-= shippingPrice*(_shop.getPercentShippingDiscount()/100.0);
			}
			shippingPriceView.setText(FZTools.formatPrice(shippingPrice));
		}
	}

	/**
	 * Update the price layout.
	 * 
	 * 
	 */
	private void refreshTotal() {
		// Order matters: shipping first, then the discount rewrites the cheapest line's price tag,
		// and only then are the tags summed, so the total includes the discount.
		updateShippingPrice();
		applyOneProductDiscount();
		double totalAll = sumLinesPrice() + this.shippingPrice;

		String price = FZTools.formatPrice(totalAll);
		totalPriceView.setText(price);
		totalPriceView.setTag(totalAll);
	}
	
	public double getTotalAll(){
		// Reads the tag written by refreshTotal, so a refresh with a non-empty cart must have
		// happened first.
		return (Double) totalPriceView.getTag();
	}

	public void setLayout() {
		cartContainer.removeAllViews();
		
		if (cart == null || cart.size() <= 0) {
		
		} else {

			// Set a view for each line
			for (int i = 0; i < cart.size(); i++) {
				addLineView(i, true);
			}

			refreshTotal();
		}
	}

	public void updatePrice() {
		// Update the price
		for (FZCartLine line : cart.line()) {
			FZComponentComputed compC = findComponent(line);
			// Stores each line's shipping unit price for the current country before the totals are
			// redrawn.
			line.setShippingUnitPrice(this._shop.getTiersShipping(
					compC.getShippingPriceId(), localeInfo,
					countryCode));
		}

		refreshTotal();
	}
	
	/**
	 * Apply the discount on the cheapest product (if there are more than one).
	 * 
	 */
	private void applyOneProductDiscount() {
		
		if (!cart.hasOneProduct()){
			
			int minPosition = findCheapestLinePosition();
			
			if (minPosition >= 0){
				
				FZCartLine line = cart.get(minPosition);
				FZComponentComputed compC = findComponent(line);
				double singlePrice = this._shop.getPrice(compC.getPublicPriceId(), localeInfo.getCurrencyCode());
				double discount = (singlePrice/100)*this._shop.getPercentDiscount();
				// Only one unit is discounted: a unit price of 20 with a 10% discount and quantity
				// 3 gives 20 - 2 + 2*20 = 58 instead of 60.
				double price = singlePrice - discount + (line.getQuantity() - 1)*singlePrice;

				View child = cartContainer.getChildAt(minPosition);
				
				//Discount
				FZTextView discountTv = (FZTextView)child.findViewById(FZTools.getId("fz_cart_line_price_old"));
				discountTv.setText(FZTools.formatPrice(computeLinePrice(line)));
				discountTv.setVisibility(View.VISIBLE);
				
				//New Price
				FZTextView priceTv = (FZTextView)child.findViewById(FZTools.getId("fz_cart_line_price_new"));
				priceTv.setText(FZTools.formatPrice(price));
				priceTv.setTag(price);
				
				//Show discount
				child.findViewById(FZTools.getId("fz_bar_discount")).setVisibility(View.VISIBLE);
				

			}
			
		}
	}
	
	/**
	 * Find the cheapest item in the cart.
	 * 
	 * 
	 * @return - the position of the product.
	 */
	private int findCheapestLinePosition(){
		double min = Double.MAX_VALUE;
		int position = -1;
		int count = 0;
		
		for (FZCartLine line : cart.line()) {
			FZComponentComputed compC = findComponent(line);
			double price = this._shop.getPrice(compC.getPublicPriceId(), localeInfo.getCurrencyCode());
			
			// The strict comparison keeps the first of equally cheap lines; an empty cart returns
			// -1.
			if (price < min){
				min = price;
				position = count;
			}
			count++;
		}
		
		return position;
	}

	@Override
	public void onClick(View v) {

		ViewGroup main = (ViewGroup) v.getParent();

		// The plus and minus buttons sit in the container that addLineView tagged with the line
		// position.
		int position = (Integer)main.getTag();

		// Kept in a field because the confirmation dialog callback needs the same line later.
		clickedLine = cart.get(position);

		if (v.getId() == FZTools.getId("fz_btn_plus")) {
			clickedLine.add();
		} else {
			if (cart.isLastLine(clickedLine)) {
				// When isLastLine holds, the removal waits for the confirmation dialog, whose
				// positive button is handled by the DialogInterface onClick below; nothing is
				// refreshed here.
				FZTools.showConfirmDialog(_context, FZTools.getStringId("fz_alert_msg_removeFromCart"), this);
				return;
			} else {
				cart.substractCartLine(clickedLine);
			}
		}
		if (listener != null){
			listener.onCartChange();
		}
		
		// Rebinding the line hides its discount and resets its price tag, so refreshTotal must
		// follow to recompute shipping and reapply the discount.
		addLineView(position, false);
		
		refreshTotal();

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			cart.substractCartLine(clickedLine);
			if (cart.isEmpty()) {
				listener.onCartEmpty();
			} else {
				// The remaining cart is re-rendered from scratch, rebuilding all line views and
				// totals.
				this.setLayout();
			}
			break;
		default:
			// Nothing
			break;
		}

	}

	public boolean hasOneProduct() {
		
		return cart != null ? cart.hasOneProduct() : false;
	}

	public interface FZCartListener {
		public void onCartEmpty();

		public void onCartChange();
	}

}
