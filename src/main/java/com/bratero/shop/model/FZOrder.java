/*
 * Plain holder for an order: shop, currency, delivery address, item and shipping discount
 * percentages, and base and overall totals. It does no calculation of its own.
 */
package com.bratero.shop.model;

public class FZOrder {
	/**
	 * Fields are package-private, so other classes in this package can read or write them without
	 * the accessors.
	 */
	int shopId;
	String currencyCode;
	/**
	 * Only the address id is kept, not the address itself.
	 */
	int addressId;
	/**
	 * Percentages are doubles here, while FZShop hands them out as ints.
	 */
	double percentDiscount;
	double shippingPercentDiscount;
	/**
	 * Amounts are binary doubles, so a value such as 0.1 is held only approximately.
	 */
	double totalBase;
	double totalShippingBase;
	/**
	 * Nothing ties totalAll to the other totals; whatever the caller sets is kept as is.
	 */
	double totalAll;
	
	/**
	 * Get the shop_id
	 * @return shop_id
	 */
	public int getShopId() {
		return shopId;
	}
	/**
	 * Set the shop_id
	 * @param shop_id
	 */
	public void setShopid(int shop_id) {
		this.shopId = shop_id;
	}
	/**
	 * Get the currency_code
	 * @return currency_code
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}
	/**
	 * Set the currency_code
	 * @param currency_code
	 */
	public void setCurrencyCode(String currency_code) {
		this.currencyCode = currency_code;
	}
	/**
	 * Get the address_id
	 * @return address_id
	 */
	public int getAddressId() {
		return addressId;
	}
	/**
	 * Set the address_id
	 * @param address_id
	 */
	public void setAddressId(int address_id) {
		this.addressId = address_id;
	}
	/**
	 * Get the percent_discount
	 * @return percent_discount
	 */
	public double getPercentDiscount() {
		return percentDiscount;
	}
	/**
	 * Set the percent_discount
	 * @param percent_discount
	 */
	public void setPercentDiscount(double percent_discount) {
		this.percentDiscount = percent_discount;
	}
	/**
	 * Get the shipping_percent_discount
	 * @return shipping_percent_discount
	 */
	public double getShippingPercent_discount() {
		return shippingPercentDiscount;
	}
	/**
	 * Set the shipping_percent_discount
	 * @param shipping_percent_discount
	 */
	public void setShippingPercent_discount(double shipping_percent_discount) {
		this.shippingPercentDiscount = shipping_percent_discount;
	}
	/**
	 * Get the total_base
	 * @return total_base
	 */
	public double getTotalBase() {
		return totalBase;
	}
	/**
	 * Set the total_base
	 * @param total_base
	 */
	public void setTotalBase(double total_base) {
		this.totalBase = total_base;
	}
	/**
	 * Get the total_shipping_base
	 * @return total_shipping_base
	 */
	public double getTotalShipping_base() {
		return totalShippingBase;
	}
	/**
	 * Set the total_shipping_base
	 * @param total_shipping_base
	 */
	public void setTotalShipping_base(double total_shipping_base) {
		this.totalShippingBase = total_shipping_base;
	}
	/**
	 * Get the total_all
	 * @return total_all
	 */
	public double getTotalAll() {
		return totalAll;
	}
	/**
	 * Set the total_all
	 * @param total_all
	 */
	public void setTotalAll(double total_all) {
		this.totalAll = total_all;
	}
	
	
}
