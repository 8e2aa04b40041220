package com.bratero.shop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZSizePrice;
import com.bratero.shop.utils.FZTools;

import java.util.List;

/**
 * Price wheel items in the order: padding sentinel, one price per size, padding sentinel. The
 * sentinels take paddingHeight so the first and last prices can reach the middle.
 */
public class FZWheelAdapter extends ArrayAdapter<String> {

	private Context _context;

	int colorSelected;
	int colorUnselected;

	private LayoutInflater inflater;
	char decimalSeparator;
	String separatorRegex;
	
	private int paddingHeight;
	private int itemWidth;
	private int textSize1;
	private int textSize2;
	
	public FZWheelAdapter(Context context) {
		super(context, 0);
		this._context = context;
		inflater = LayoutInflater.from(_context);

		this.decimalSeparator = new FZLocaleInfo().getDecimalSeparator();
		
		// Escaped so split treats the separator literally; a '.' would otherwise match any
		// character.
		this.separatorRegex = "\\" + decimalSeparator;
	}

	public void setPadding(int _padding){
		this.paddingHeight = _padding;
		this.notifyDataSetChanged();
	}
	
	public void setItemWidth(int _itemWidth){
		this.itemWidth = _itemWidth;
		
		// Item width 300px gives pixelsToSp(104) for the integer part and pixelsToSp(61) for the
		// fractional part.
		this.textSize1 = FZTools.pixelsToSp(_context, (int)(_itemWidth*(1.0/3))+4);
		this.textSize2 = FZTools.pixelsToSp(_context, (int)(_itemWidth*(1.0/5))+1);
		
		this.notifyDataSetChanged();
	}
	
	public void setPrices(List<FZSizePrice> list) {
		// Empty the list
		this.clear();

		// Add the padding at the beginning of the list
		this.add("PADDING_STRING");

		// Add each
		for (FZSizePrice p : list) {
			this.add(p.getPriceStr());
		}

		// Add the padding at the end of the list
		this.add("PADDING_STRING");
	}

	public void setColorSelected(int _colorSelected) {
		this.colorSelected = _colorSelected;
	}

	public void setColorUnselected(int _colorUnselected) {
		this.colorUnselected = _colorUnselected;
	}

	public void setColors(int _colorSelected, int _colorUnselected) {
		this.colorUnselected = _colorUnselected;
		this.colorSelected = _colorSelected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder wrapper = null;

		// If convertView is not null, recover data from the ItemHolder with the
		// tag
		if (convertView != null) {
			// Recycled views keep their ItemHolder in the tag, set below when inflated.
			wrapper = (ItemHolder) (convertView.getTag());
		} else {
			// Generate the view and store the info in the ItemHolder object
			wrapper = new ItemHolder();
			// Inflated against the list so that the row has layout params from the start, and
			// applyItemHeight sizes the padding rows on their first layout too.
			convertView = inflater.inflate(FZTools.getLayout("fz_price_item"), parent, false);

			wrapper.price1 = (TextView) convertView.findViewById(FZTools.getId("fz_price1"));
			wrapper.price2 = (TextView) convertView.findViewById(FZTools.getId("fz_price2"));
			wrapper.container = (LinearLayout) convertView.findViewById(FZTools.getId("fz_price_container"));
			
			convertView.setTag(wrapper);
		}

		/*
		 * Set the width of the container.
		 */
		if (itemWidth > 0) {
			ViewGroup.LayoutParams params = wrapper.container.getLayoutParams();
			params.width = itemWidth;
			wrapper.container.setLayoutParams(params);
	
			// Set the correct padding
			if (position == getCount() - 2) {
				wrapper.container.setPadding(0, 0, 0, 0);
			} else {
				wrapper.container.setPadding(0, 0, 0, FZTools.spToPixels(_context, 4));
			}
		}
		String item = getItem(position);

		/*
		 * Set the correct height for the current view
		 */

		applyItemHeight(convertView, item);

		/*
		 * Set the price
		 */
		String[] splitted = item.split(this.separatorRegex);
		// Only strings containing the separator show text; the padding sentinels fall through and
		// render empty.
		if (splitted != null && splitted.length > 1) {
			wrapper.price1.setText(splitted[0]);
			// The fractional part is shown after a comma whatever the locale separator is.
			wrapper.price2.setText(","+splitted[1]);
			if (textSize1 > 0){
				wrapper.price1.setTextSize(textSize1);
			}
			if (textSize2 > 0){
				wrapper.price2.setTextSize(textSize2);
			}
		
		} else {
			wrapper.price1.setText("");
			wrapper.price2.setText("");
		}

		// getViewPosition reads this position back.
		wrapper.container.setTag(position);

		return convertView;
	}

	private void applyItemHeight(View view, String value) {
		ViewGroup.LayoutParams params = view.getLayoutParams();

		if (params != null) {
			if (value.equalsIgnoreCase("PADDING_STRING")) {
				params.height = this.paddingHeight;
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			view.setLayoutParams(params);
		}
	}

	/**
	 * Returns -1 when the view has no price container or its tag is not an Integer.
	 */
	public int getViewPosition(View view) {
		View child = view.findViewById(FZTools.getId("fz_price_container"));
		if (child != null) {
			try {
				return (Integer) child.getTag();
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}
    // Set the view as 'selected' and refresh colors
	public void setSelection(View v) {
		updateTextColors(true, v);
	}
	// Set the view as 'unselected' and refresh colors
	public void unsetSelection(View v) {
		updateTextColors(false, v);
	}

	/**
	 * v must be a view from getView, whose tag is an ItemHolder.
	 */
	private void updateTextColors(boolean selection, View v) {
		ItemHolder wrapper = (ItemHolder) (v.getTag());
		wrapper.price1.setTextColor(selection ? colorSelected : colorUnselected);
		wrapper.price2.setTextColor(selection ? colorSelected : colorUnselected);
	}

	public void setViewPadding(View v, int padding) {
		ItemHolder wrapper = (ItemHolder) (v.getTag());
		wrapper.padding = padding;
	}

	public int getViewPadding(View v) {
		ItemHolder wrapper = (ItemHolder) (v.getTag());
		return wrapper.padding;
	}

	class ItemHolder {
		TextView price1;
		TextView price2;
		LinearLayout container;
		int padding;
	}
}
