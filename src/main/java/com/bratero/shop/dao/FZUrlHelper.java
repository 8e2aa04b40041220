package com.bratero.shop.dao;

import android.content.Context;

import com.bratero.shop.utils.FZTools;

/**
 * Builds web service URLs from string resources: the SSL server domain, then a section path
 * (consumer, order or shop), then an endpoint name.
 */
public class FZUrlHelper {

    /**
     * Gets the url.
     *
     * @param urlType the url type
     * @param activity the activity
     * @return the url
     */
    public static String getUrl(FZUrlType urlType, Context activity)
    {
        // Resources are looked up by name through FZTools.getStringId. For example, CONSUMER_AUTH
        // gives fz_server_domain_ssl + fz_server_consumer + fz_server_auth.
        return activity.getString(FZTools.getStringId("fz_server_domain_ssl")) + getUrlPath(urlType, activity);
    }

    /**
     * Gets the url path for the given type.
     *
     * @param type the type
     * @param activity the activity
     * @return the string
     */
    private static String getUrlPath(FZUrlType type, Context activity)
    {
        // Any type without a case keeps this empty string, and getUrl then returns the bare
        // domain. A new FZUrlType value needs its own case here.
        String s = "";
        switch (type)
        {
            case CONSUMER_NEW_USER:
                s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_new"));
                break;
            case CONSUMER_AUTH:
                s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_auth"));
                break;
            case CONSUMER_UPDATE_USER:
                s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_update"));
                break;
            case CONSUMER_ADD_ADDRESS:
                s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_add_address"));
                break;
            case CONSUMER_UPDATE_ADDRESS:
                s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_update_address"));
                break;
            case CONSUMER_REMOVE_ADDRESS:
                s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_remove_address"));
                break;
            case CONSUMER_LOST_PWD:
                s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_lost_password"));
                break;
            case CONSUMER_UPDATE_LOST_PWD:
            	s = getConsumerPath(activity) + activity.getString(FZTools.getStringId("fz_server_update_lost_password"));
				break;
            case ORDER_NEW:
                // fz_server_new is shared with CONSUMER_NEW_USER. Only the section path tells the
                // two endpoints apart.
                s = getOrderPath(activity) + activity.getString(FZTools.getStringId("fz_server_new"));
                break;
            case ORDER_UPLOAD:
                s = getOrderPath(activity) + activity.getString(FZTools.getStringId("fz_server_upload"));
                break;
            case ORDER_PAYMENT:
                s = getOrderPath(activity) + activity.getString(FZTools.getStringId("fz_server_payment_form"));
                break;
            case ORDER_CGV:
                s = getOrderPath(activity) + activity.getString(FZTools.getStringId("fz_server_cgv"));
                break;
            case SHOP_INFO:
                // The shop section path comes from the resource fz_server_shopc, through
                // getShopPath.
                s = getShopPath(activity) + activity.getString(FZTools.getStringId("fz_server_info"));
                break;
        }

        return s;
    }

    /**
     * Gets the order path.
     *
     * @param activity the activity
     * @return the order path
     */
    private static String getOrderPath(Context activity)
    {
        return activity.getString(FZTools.getStringId("fz_server_order"));
    }

    
    /**
     * Gets the consumer path.
     *
     * @param activity the activity
     * @return the consumer path
     */
    private static String getConsumerPath(Context activity)
    {
        return activity.getString(FZTools.getStringId("fz_server_consumer"));
    }


    /**
     * Gets the shop path.
     *
     * @param activity the activity
     * @return the shop path
     */
    private static String getShopPath(Context activity)
    {
        return activity.getString(FZTools.getStringId("fz_server_shopc"));
    }
}
