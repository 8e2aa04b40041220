/*
 * Lays out addresses as boxes alternating between two rows, followed by one extra box for adding
 * an address, and tracks which address is selected. Position p goes to the first row when even and
 * to the second when odd, at child index p/2, so views must be added in position order as
 * setLayout does. selectedPosition (-1 for none) is shared by the click handler, the highlighting
 * and the getters, and a selection only counts as valid when its country is marked as delivered in
 * the shop's country map.
 */
package com.bratero.shop.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZAddress;
import com.bratero.shop.model.FZCountry;
import com.bratero.shop.utils.FZTools;
import com.bratero.shop.utils.ui.FZTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FZAddressAdapter implements View.OnClickListener {

	private LayoutInflater inflater;

	private ViewGroup firstRow;
	private ViewGroup secondRow;

	private List<FZAddress> addresses;
	private int selectedPosition;
	private Map<String, FZCountry> countries;
	private FZOnAddressClickListener listener;

	public FZAddressAdapter(Activity activity, List<FZAddress> addresses) {
		inflater = LayoutInflater.from(activity);

		this.addresses = addresses;

		firstRow = (ViewGroup) activity.findViewById(FZTools.getId("fz_address_linear1"));
		secondRow = (ViewGroup) activity.findViewById(FZTools.getId("fz_address_linear2"));
		selectedPosition = -1;

		countries = FZShopManager.getInstance().getShop().getCountries();

	}

	public FZAddressAdapter setListener(FZOnAddressClickListener listener) {
		this.listener = listener;
		return this;
	}

	public FZAddressAdapter setAddresses(List<FZAddress> addresses) {
		// The selection follows its address into the new list, and is dropped once it is gone.
		int selectedId = selectedPosition >= 0 && selectedPosition < this.addresses.size()
				? this.addresses.get(selectedPosition).getId() : -1;
		selectedPosition = -1;
		// Ids are compared with ==; with duplicate ids the last match wins because the loop does
		// not stop. The rows are not redrawn here, setLayout does that.
		for (int i = 0; i < addresses.size(); i++)
			if (addresses.get(i).getId() == selectedId)
				selectedPosition = i;
		this.addresses = addresses;
		return this;
	}

	private int getCount() {
		return this.addresses.size() + 1;
	}

	public void clear() {
		selectedPosition = -1;
		addresses = new ArrayList<FZAddress>();
		this.setLayout();
	}

	/**
	 * Has a side effect: a stale index left after the list shrank is cleared before the check, so
	 * later getters see -1.
	 */
	public boolean isSelectedAddressValid() {
		
		// An index past the list's end is reset to "no selection".
		if (selectedPosition >= addresses.size()){
			selectedPosition = -1;
		}
		
		if (selectedPosition < 0) {
			return false;
		} else if (selectedPosition >= 0) {
			return isAddressDelivered(addresses.get(selectedPosition));
		}
		return false;
	}

	private boolean isAddressDelivered(FZAddress address) {
		int countryId = address.getCountryId();
		String country = String.valueOf(countryId);
		// Country ids are looked up as decimal strings, e.g. id 33 as "33".
		return countries.get(country).isDelivered();
	}

	public int getSelectedAddressId() {
		if (isSelectedAddressValid()) {
			return addresses.get(selectedPosition).getId();
		}
		return -1;
	}

	public FZAddress getSelectedAddress() {
		if (isSelectedAddressValid()) {
			return addresses.get(selectedPosition);
		}
		return null;
	}

	private void addAddressView(int position) {
		View v;
		ViewGroup parent = this.getRowContainer(position);
		if (position == addresses.size()) {
			// New address box
			inflater.inflate(FZTools.getLayout("fz_address_new_box"), parent);
			
		} else {
			// Address box
			inflater.inflate(FZTools.getLayout("fz_address_box"), parent);
			// Address box preview
			FZTextView tv = (FZTextView) parent.getChildAt(position / 2).findViewById(FZTools.getId("fz_address"));
			String preview = getAddressAt(position).getPreview();
			tv.setText(preview);

			// Modify button
			View pen = parent.getChildAt(position / 2).findViewById(FZTools.getId("fz_address_modify"));
			// The modify button carries the same position tag as its box; onClick tells them apart
			// by view id.
			pen.setTag(position);
			pen.setOnClickListener(this);
		}

		// The box just inflated is child position/2 of its row, since the row already holds the
		// boxes of earlier positions of the same parity: position 5 lands in the second row as
		// child 2.
		v = parent.getChildAt(position / 2);
		v.setTag(position);
		v.setOnClickListener(this);	
	}
	
    private ViewGroup getRowContainer(int position){
    	return position%2 == 0 ? firstRow: secondRow;
    }

	public void setLayout() {

		firstRow.removeAllViews();
		secondRow.removeAllViews();

		for (int i = 0; i < getCount(); i++) {
			addAddressView(i);
			// When nothing is selected yet, the first address with a delivered country is selected
			// and highlighted as soon as its box exists; the check is skipped for the new-address
			// box and after the first pick.
			if (selectedPosition < 0 && i < addresses.size()) {
				if (isAddressDelivered(addresses.get(i))) {
					selectedPosition = i;
					highlightSelection();
				}
			}
		}
	}

	private FZAddress getAddressAt(int position) {
		return addresses.get(position);
	}

	@Override
	public void onClick(View v) {
		// Without a listener, clicks are ignored entirely, selection included.
		if (listener != null) {
			int position = (Integer) v.getTag();
			if (v.getId() == FZTools.getId("fz_address_modify")) {
				if (listener != null) {
					listener.onFZAddressModifyClick(position, addresses.get(position));
				}
			} else {
				if (position < addresses.size()) {
					// The previous box goes back to the plain background before the new one is
					// highlighted; clicking the selected box again just re-highlights it.
					if (selectedPosition >= 0) {
						//Deselect previous selected tv
						View tv = this.getRowContainer(selectedPosition).getChildAt(selectedPosition / 2);
						tv.setBackgroundResource(FZTools.getDrawable("fz_address_box"));
					}
					
					selectedPosition = position;
					highlightSelection();
					listener.onFZAddressClick(addresses.get(position));
				} else {
					listener.onFZAddressAddClick();
				}

			}
		}
	}

	private void highlightSelection(){
		//Select textView
		View tv = this.getRowContainer(selectedPosition).getChildAt(selectedPosition / 2);
		tv.setBackgroundResource(FZTools.getDrawable("fz_background_address_box_on"));
	}
	
	public interface FZOnAddressClickListener {
		public void onFZAddressClick(FZAddress address);

		public void onFZAddressModifyClick(int position, FZAddress address);

		public void onFZAddressAddClick();
	}

}
