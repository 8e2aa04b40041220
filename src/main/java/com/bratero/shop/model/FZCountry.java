/*
 * Holds one country of the shop: its id, code, label and delivery flag.
 */
package com.bratero.shop.model;

/**
 * A country of the shop, and whether the shop delivers there.
 */
public class FZCountry {

    private int id;
    private String code;
    private String label;
    private boolean delivered;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Reports whether the shop delivers to this country.
     */
    public boolean isDelivered() {
        return delivered;
    }
}
