package com.bratero.shop.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratero.shop.model.FZContainer;
import com.bratero.shop.model.FZLocaleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FZShopManagerTest {

    private static final String SHOP = "{\"shop\":{\"id\":7,\"isLive\":false,\"percent_discount\":20,"
            + "\"percent_shipping_discount\":10,\"components\":["
            + "{\"id\":1,\"is3DObject\":false,\"componentComputed\":[]},"
            + "{\"id\":2,\"is3DObject\":true,\"componentComputed\":["
            + "{\"id\":21,\"volume\":\"8000\",\"public_price_id\":1,\"shipping_price_id\":5},"
            + "{\"id\":22,\"volume\":\"27000\",\"public_price_id\":2,\"shipping_price_id\":6}]}]},"
            + "\"countries\":{\"3\":{\"id\":3,\"code\":\"FR\",\"label\":\"France\",\"delivered\":true}},"
            + "\"tiersPrice\":{\"1\":{\"USD\":10.0},\"2\":{\"USD\":25.5}},"
            + "\"tiersShipping\":{\"5\":{\"USD\":{\"FR\":4.0}},\"6\":{\"USD\":{\"FR\":6.0}}}}";

    @Test
    public void readsTheShopAndReversesTheComputedSizesOnce() {
        FZShopManager manager = FZShopManager.getInstance();
        manager.setShop(SHOP);

        assertTrue(manager.isDefined());
        assertFalse(manager.isLive());
        FZContainer shop = manager.getShop();
        assertEquals(7, shop.getId());
        // init() reverses the 3D component's sizes: the server lists them smallest first.
        assertEquals(22, shop.getComponent().getComponentComputed().get(0).getId());
        assertEquals(21, shop.getComponent().getComponentComputed().get(1).getId());
        assertEquals(8000, shop.getComponentComputed(21).getVolumeDouble(), 0);
        assertEquals(25.5, shop.getPrice(2, "USD"), 0);
        assertEquals("FR", shop.getCountryCode("3"));
        assertEquals(6.0, shop.getTiersShipping(6, new FZLocaleInfo(), "FR"), 0);
        assertEquals(20, shop.getPercentDiscount());
        assertEquals(10, shop.getPercentShippingDiscount());
    }

    @Test
    public void aShopWithoutA3DComponentIsNotDefined() {
        FZShopManager manager = FZShopManager.getInstance();
        manager.setShop("{\"shop\":{\"id\":7,\"components\":[{\"id\":1,\"is3DObject\":false}]}}");
        assertFalse(manager.isDefined());

        manager.setShop("{\"error\":\"Unknown shop\"}");
        assertFalse(manager.isDefined());
        assertTrue(manager.isLive());
    }
}
