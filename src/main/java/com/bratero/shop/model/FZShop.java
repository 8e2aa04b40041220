/*
 * Shop data as parsed: id, live flag, date, components, and item and shipping discount
 * percentages.
 */
package com.bratero.shop.model;

import java.util.List;

/**
 * Shop of the product associated to the application.
 * 
 */
public class FZShop {
	private int id;
	private boolean isLive;
	private FZDate date;
	private List<FZComponent> components;
	private int percent_discount;
	private int percent_shipping_discount;

	public int getId() {
		return id;
	}

	public List<FZComponent> getComponents() {
		return components;
	}

	/**
	 * Returns the first component flagged as a 3D object, or null when there is no such component
	 * or no list.
	 */
	public FZComponent getComponent() {
		if (components != null) {
			for (FZComponent c : components) {
				if (c.isIs3DObject()) {
					return c;
				}
			}
		}
		return null;
	}

	public boolean isLive() {
		return isLive;
	}

	public int getPercentDiscount() {
		return percent_discount;
	}

	public int getPercentShippingDiscount() {
		return percent_shipping_discount;
	}
	
	
	public FZDate getDate(){
	    return date;
	}
	

}
