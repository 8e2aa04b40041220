/*
 * Holds one computed size of a component: its id, its volume kept as text, and the ids of its
 * price tiers.
 */
package com.bratero.shop.model;

/**
 * One size of a component: its volume and the ids of its price and shipping price tiers.
 */
public class FZComponentComputed {

    private int id;
    private String volume;
    private int public_price_id;
    private int shipping_price_id;

    public int getId() {
        return id;
    }

    public int getPublicPriceId() {
        return public_price_id;
    }

    public int getShippingPriceId() {
        return shipping_price_id;
    }

    /**
     * The text is parsed on every call: "12.5" gives 12.5. Null throws NullPointerException, and
     * text that is not a number throws NumberFormatException.
     */
    public double getVolumeDouble() {
        return Double.parseDouble(volume);
    }
}
