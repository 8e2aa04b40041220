package com.bratero.shop.model;

/**
 * The date of the shop, as the server sends it. Nothing reads its members.
 */
public class FZDate {
}
