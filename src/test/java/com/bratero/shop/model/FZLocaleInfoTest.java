package com.bratero.shop.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FZLocaleInfoTest {

    @Test
    public void aLanguageWithoutACountryTakesTheCurrencyOfItsLikelyCountry() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("fr"));
        try {
            assertEquals("EUR", new FZLocaleInfo().getCurrencyCode());
        } finally {
            Locale.setDefault(before);
        }
    }
}
