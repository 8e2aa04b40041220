/*
 * Holds one printable size of the model and its price; getPriceStr formats the price for display.
 */
package com.bratero.shop.model;

/**
 * One size of the model, in the unit of the cart lines, and its price.
 */
public class FZSizePrice {

    /** The currency symbol shown after each price. */
    public static String CURRENCY = "";

    private double x;
    private double y;
    private double z;
    private double price;

    public FZSizePrice(double x, double y, double z, double price) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.price = price;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * The wheel's text: the price with two decimals in the default locale, then the currency.
     */
    public String getPriceStr() {
        // Uses the default locale: a price of 12.5 gives "12.50 €" in English and "12,50 €" in
        // French.
        return String.format("%.2f %s", price, CURRENCY);
    }
}
