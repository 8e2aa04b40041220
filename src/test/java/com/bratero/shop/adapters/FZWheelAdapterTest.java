/*
 * Checks how FZWheelAdapter builds its rows: two prices become four rows, a padding row at each
 * end with the height from setPadding, and price rows that split each amount into whole units and
 * a comma-decimal part carrying the currency.
 */
package com.bratero.shop.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bratero.shop.BrateroShop;
import com.bratero.shop.R;
import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.model.FZSizePrice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FZWheelAdapterTest {

    @Test
    public void eachPriceIsARowBetweenTwoPaddingRowsSizedFromTheirFirstLayout() {
        ShopTestSupport.setStatic(BrateroShop.class, "appPackageName", "com.bratero.shop");
        // The static currency is set before any row is built, so 20.5 with "$" reads 20 and ,50 $.
        FZSizePrice.CURRENCY = "$";
        FZWheelAdapter adapter = new FZWheelAdapter(RuntimeEnvironment.getApplication());
        adapter.setPadding(120);
        adapter.setPrices(List.of(new FZSizePrice(3, 3, 3, 10), new FZSizePrice(4, 4, 4, 20.5)));

        assertEquals(4, adapter.getCount());
        View padding = row(adapter, 0);
        View second = row(adapter, 2);

        assertEquals("", ((TextView) padding.findViewById(R.id.fz_price1)).getText().toString());
        assertEquals(120, padding.getLayoutParams().height);
        assertEquals("20", ((TextView) second.findViewById(R.id.fz_price1)).getText().toString());
        assertEquals(",50 $", ((TextView) second.findViewById(R.id.fz_price2)).getText().toString());
        // The row's first child carries position 2 as its tag, and getViewPosition gives that same
        // position back.
        assertEquals(2, adapter.getViewPosition(second));
        assertEquals(2, ((ViewGroup) second).getChildAt(0).getTag());
    }

    /**
     * Each row is built new, with no view to reuse and a fresh ListView as parent.
     */
    private static View row(FZWheelAdapter adapter, int position) {
        return adapter.getView(position, null, new ListView(RuntimeEnvironment.getApplication()));
    }
}
