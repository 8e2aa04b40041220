/*
 * Keeps one lazily created instance that holds the shop parsed from the server. setShop replaces
 * it; getShop, isDefined and isLive read it.
 */
package com.bratero.shop.manager;

import com.bratero.shop.model.FZContainer;
import com.google.gson.Gson;

/**
 * Holds the shop loaded from the server.
 */
public class FZShopManager {

    private static FZShopManager instance;

    private FZContainer shop;

    private FZShopManager() {
    }

    public static FZShopManager getInstance() {
        if (instance == null)
            instance = new FZShopManager();
        return instance;
    }

    /**
     * Reads the shop from the server's JSON and prepares it.
     */
    public void setShop(String json) {
        // Gson gives null for null or empty JSON. init runs only on a parsed container, and null
        // then clears the shop.
        FZContainer container = new Gson().fromJson(json, FZContainer.class);
        if (container != null) {
            container.init();
        }
        shop = container;
    }

    public FZContainer getShop() {
        return shop;
    }

    public boolean isDefined() {
        return shop != null && shop.isDefined();
    }

    public boolean isLive() {
        // With no shop loaded this counts as live; otherwise the shop decides.
        return shop == null || shop.isLive();
    }
}
