/*
 * Builds the example host with no extras, so its defaults apply, then builds the product screen
 * from the intent that show() recorded. Once the shop and its products have loaded, it prints the
 * title and the product names and checks them. The names come from walking the pager's view tree.
 */
package com.bratero.shop.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratero.shop.R;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.activities.FZProductSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the shop server stand-in and the example host, builds the screen that show() starts, as
 * the system would, and prints what it shows. README: mvn test -Dtest=ExampleHostRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void theHostOpensTheProductScreenWithTheServersProducts() throws Exception {
        ShopTestSupport.startServer();
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FZProductSelectActivity.class.getName(), started.getComponent().getClassName());
        FZProductSelectActivity screen = Robolectric.buildActivity(FZProductSelectActivity.class, started).setup().get();
        // Polled until the shop is initialized and the progress bar is GONE, so product views are
        // read only after loading ends.
        ShopTestSupport.waitFor("the shop and its products", () -> host.shop.isShopInitialized()
                && screen.findViewById(R.id.fz_progressbar).getVisibility() == View.GONE);

        String title = ((TextView) screen.findViewById(R.id.fz_window_title)).getText().toString();
        List<String> names = new ArrayList<String>();
        collectNames(screen.findViewById(R.id.fz_select_pager), names);
        System.out.println("Product screen: " + title);
        for (String name : names) {
            System.out.println("  product: " + name);
        }
        assertEquals("Choose your model", title);
        // Names keep view-tree order, so this also checks the order Robot, Rocket, Castle.
        assertEquals(List.of("Robot", "Rocket", "Castle"), names);
        assertTrue(host.shop.isShopInitialized());
    }

    /**
     * Depth-first walk: a view with the fz_preview_name id adds its text and is not searched
     * further, and other groups are searched child by child in index order.
     */
    private static void collectNames(View view, List<String> names) {
        if (view.getId() == R.id.fz_preview_name) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectNames(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }
}
