/*
 * Wraps the parsed shop with country and price tables and looks values up in them. Prices are
 * found by price id, then currency. Shipping is found by component id, currency and country code.
 */
package com.bratero.shop.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Similar to JSon containing element Shop, countries and tiers.
 * 
 */

public class FZContainer {

	private FZShop shop;
	private Map<String, FZCountry> countries;
	private Map<String, Map<String, Map<String, Double>>> tiersShipping;
	private Map<String, Map<String, Double>> tiersPrice;

	/**
	 * Reverses the computed-component list in place, so it should run once after parsing; a second
	 * call restores the original order.
	 */
	public void init() {
		if (getComponent() != null)
			Collections.reverse(getComponent().getComponentComputed());
	}

	public boolean isDefined() {
		return shop != null && getComponent() != null;
	}

	/**
	 * With no shop, the container counts as live.
	 */
	public boolean isLive() {
		return shop != null ? shop.isLive() : true;
	}

	public List<FZComponent> getComponents() {
		return shop.getComponents();
	}

	public FZComponent getComponent() {
		return shop == null ? null : shop.getComponent();
	}

	public double getPrice(int priceId, String currency) {
		Map<String, Double> priceIdMap = tiersPrice.get(String.valueOf(priceId));
		return priceIdMap.get(currency);

	}

	public int getId() {
		return shop != null ? shop.getId() : 0;
	}

	public Map<String, FZCountry> getCountries() {
		return countries;
	}

	public FZCountry getCountry(String idCountry) {
		return countries.get(idCountry);
	}

	public String getCountryCode(String idCountry) {
		return countries.get(idCountry).getCode();
	}

	public double getTiersShipping(int componentId, FZLocaleInfo fzLocaleInfo, String countryCode) {
		// Nested lookup: component id as a string, then the locale's currency code, then the
		// country code. For example, component 12 in EUR to FR reads
		// tiersShipping["12"]["EUR"]["FR"].
		return tiersShipping.get(String.valueOf(componentId)).get(fzLocaleInfo.getCurrencyCode()).get(countryCode);
	}

	public int getPercentShippingDiscount() {
		return shop.getPercentShippingDiscount();
	}

	public int getPercentDiscount() {
		return shop.getPercentDiscount();
	}

	/**
	 * Linear search by id that returns null when no entry matches.
	 */
	public FZComponentComputed getComponentComputed(int _componentComputedId) {
		FZComponentComputed comp = null;
		for (FZComponentComputed c : this.getComponent().getComponentComputed()) {
			if (c.getId() == _componentComputedId) {
				comp = c;
				break;
			}
		}
		return comp;
	}
}
