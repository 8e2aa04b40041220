package com.bratero.shop.dao;

/**
 * Enumeration of the different web services FZ will use.
 *
 * @see FZUrlHelper
 */
public enum FZUrlType
{
    /** The new user. */
    CONSUMER_NEW_USER,
    
    /** The auth user. */
    CONSUMER_AUTH,
    
    /** The update user. */
    CONSUMER_UPDATE_USER,
    
    /** The add address. */
    CONSUMER_ADD_ADDRESS,
    
    /** The update address. */
    CONSUMER_UPDATE_ADDRESS,
    
    /** The remove address. */
    CONSUMER_REMOVE_ADDRESS,
    
    /** The lost password. */
    CONSUMER_LOST_PWD,
    
    /** The update lost password  */
    CONSUMER_UPDATE_LOST_PWD,
    
    /** The order new. */
    ORDER_NEW,
    
    /** The order upload. */
    ORDER_UPLOAD,
    
    /** The order payment. */
    ORDER_PAYMENT,
    
    /** The order cgv. */
    ORDER_CGV,
    
    /** The shop info */
    SHOP_INFO

}
