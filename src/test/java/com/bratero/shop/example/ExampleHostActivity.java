/*
 * Starts the shop from a host's onCreate: each missing extra falls back to demo-store, demo-token
 * or products/all, then the shop is initialized, given its product list URL and shown, in that
 * order.
 */
package com.bratero.shop.example;

import android.app.Activity;
import android.os.Bundle;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.R;

/**
 * An example host app's part: it opens the shop with its store identifier and token, gives it the
 * product list that its server serves, and shows it. The extras let a run name another store or
 * list.
 */
public class ExampleHostActivity extends Activity {

    public static final String EXTRA_STORE = "store";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_PRODUCTS = "products";

    /**
     * Public so tests can poll isShopInitialized on it after setup.
     */
    public BrateroShop shop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String store = getIntent().hasExtra(EXTRA_STORE) ? getIntent().getStringExtra(EXTRA_STORE) : "demo-store";
        String token = getIntent().hasExtra(EXTRA_TOKEN) ? getIntent().getStringExtra(EXTRA_TOKEN) : "demo-token";
        String products = getIntent().hasExtra(EXTRA_PRODUCTS) ? getIntent().getStringExtra(EXTRA_PRODUCTS) : "products/all";

        shop = new BrateroShop();
        shop.initWithStoreIdentifier(this, store, token);
        // The products path is appended to the fz_server_domain_ssl string to form the list URL.
        shop.setDistantResources(getString(R.string.fz_server_domain_ssl) + products);
        shop.show();
    }
}
