/*
 * Captures the device's default locale once, at construction: language, currency code and symbol,
 * three- and two-letter country codes, the locale string and the decimal separator.
 */
package com.bratero.shop.model;

import android.icu.util.ULocale;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

public class FZLocaleInfo {

	private String _language;
	private String _currencyCode;
	private String _currencySymbol;
	private String _country;
	private String _countryShort;
	private String _locale;
	private char _decimalSeparator;

	public FZLocaleInfo() {
		Locale locale = Locale.getDefault();
		_language = locale.getLanguage();
		// A locale without a country takes the currency of its language's likely country.
		Currency currency = Currency.getInstance(locale.getCountry().length() > 0 ? locale
				: ULocale.addLikelySubtags(ULocale.forLocale(locale)).toLocale());
		_currencyCode = currency.getCurrencyCode();
		_currencySymbol = currency.getSymbol();
		// ISO 3166 alpha-3 code, such as FRA for a French locale, while _countryShort keeps the
		// two-letter FR.
		_country = locale.getISO3Country();
		_countryShort = locale.getCountry();
		_locale = locale.toString();

		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(locale);
		DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
		// Decimal separator for numbers in this locale, such as ',' for French and '.' for US
		// English.
		_decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
	}

	public char getDecimalSeparator() {
		return _decimalSeparator;
	}

	public String getCurrencyCode() {
		return _currencyCode;
	}

	public String getCurrencySymbol() {
		return _currencySymbol;
	}

	public String getLanguage() {
		// Upper-cased with the default locale as read at call time, so fr becomes FR.
		return _language.toUpperCase(Locale.getDefault());
	}

	public String getCountry() {
		return _country;
	}

	public String getCountryShort() {
		return _countryShort;
	}

	/**
	 * The setters change only the stored strings; currency and separator stay as computed.
	 */
	public void set_country(String _country) {
		this._country = _country;
	}

	public String getLocale() {
		return _locale;
	}

	public void setLocale(String _locale) {
		this._locale = _locale;
	}

	@Override
	public String toString() {
		return "locals[lang]=" + this.getLanguage() + "\t_locale=" + this.getCountry()
				+ "\tlocals[currency]=" + this.getCurrencyCode();
	}

}
