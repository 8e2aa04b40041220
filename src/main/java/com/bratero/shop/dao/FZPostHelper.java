package com.bratero.shop.dao;

import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.model.FZAddress;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZCart;
import com.bratero.shop.model.FZCartLine;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZOrder;
import com.bratero.shop.model.FZPendingOrder;
import com.bratero.shop.model.FZRecoveryUserContent;
import com.bratero.shop.model.FZUser;

/**
 * Static helpers that write groups of form fields into a FZWebServicePost. Each returns the post
 * it was given, so calls can be chained.
 */
public class FZPostHelper {
	
	/**
	 * Adds the application info params.
	 *
	 * @param post the post
	 * @param appInfo the application info
	 * @return the fZ web service post
	 */
	public static FZWebServicePost addApplicationInfo(FZWebServicePost post, FZApplicationInfo appInfo)
    {
        return post.addParam("app[platform]", appInfo.getPlatform()).addParam("app[version]", appInfo.getVersion());
    }

    /**
     * Adds the local info.
     *
     * @param post the post
     * @param localeInfo the locale info
     * @return the fZ web service post
     */
    public static FZWebServicePost addLocalInfo(FZWebServicePost post, FZLocaleInfo localeInfo)
    {
        // locals[lang] and locals[original_lang] are both filled from getLanguage(), so they
        // always carry the same value.
        return post.addParam("locals[lang]", localeInfo.getLanguage())
                .addParam("locals[original_lang]", localeInfo.getLanguage())
                .addParam("_locale", localeInfo.getLocale())
                .addParam("locals[currency]", localeInfo.getCurrencyCode());
    }

    /**
     * Adds the user info.
     *
     * @param post the post
     * @param userInfo the user info
     * @return the fZ web service post
     */
    public static FZWebServicePost addUserInfo(FZWebServicePost post, FZUser userInfo)
    {
    	// The username goes in first. addParamPassword then receives the post, and what it returns
    	// is what this method returns.
    	post.addParam("consumer[username]", userInfo.getUsername());
        return userInfo.addParamPassword(post);
    }

    
    /**
     * Adds the recovery user content.
     *
     * @param post the post
     * @param userInfo the user
     * @return the fZ web service post
     */
    public static FZWebServicePost addRecoveryUserContent(FZWebServicePost post, FZRecoveryUserContent userInfo)
    {
    	// The four identity and token fields are added before addParamPassword, which supplies the
    	// return value, as in addUserInfo.
    	post.addParam("consumer[id]", userInfo.getId())
                .addParam("consumer[username]", userInfo.getUsername())
                .addParam("consumer[token_link]", userInfo.getTokenLink())
                .addParam("consumer[token_mail]", userInfo.getTokenMail());
        return userInfo.addParamPassword(post);
    }
    
    /**
     * Adds the address.
     *
     * @param post the post
     * @param address the address
     * @return the fZ web service post
     */
    public static FZWebServicePost addAddress(FZWebServicePost post, FZAddress address)
    {
        return post.addParam("consumer[address][id]", address.getId())
                .addParam("consumer[address][address1]", address.getAddress1())
                .addParam("consumer[address][address2]", address.getAddress2())
                .addParam("consumer[address][firstname]", address.getFirstname())
                .addParam("consumer[address][lastname]", address.getLastname())
                .addParam("consumer[address][postal_code]", address.getPostalCode())
                .addParam("consumer[address][state]", address.getState())
                .addParam("consumer[address][city]", address.getCity())
                .addParam("consumer[address][countryId]", address.getCountryId());
    }

    /**
     * Adds the order.
     *
     * @param post the post
     * @param order the order
     * @return the fZ web service post
     */
    public static FZWebServicePost addOrder(FZWebServicePost post, FZOrder order)
    {
        // The three totals are turned into text with "" + value, so they use the default string
        // form. They do not pass through the typed addParam overloads, so a double there skips
        // FZTools.formatDouble.
        return post.addParam("order[shop_id]", order.getShopId())
                .addParam("order[currency_code]", order.getCurrencyCode())
                .addParam("order[address_id]", order.getAddressId())
                .addParam("order[percent_discount]", order.getPercentDiscount())
                .addParam("order[shipping_percent_discount]", order.getShippingPercent_discount())
                .addParam("order[total_base]", "" + order.getTotalBase())
                .addParam("order[total_shipping_base]", "" + order.getTotalShipping_base())
                .addParam("order[total_all]", "" + order.getTotalAll());
    }

    /**
     * Adds the order lines.
     *
     * @param post the post
     * @param cart the cart
     * @return the fZ web service post
     */
    public static FZWebServicePost addOrderLines(FZWebServicePost post, FZCart cart)
    {
        // i numbers the cart lines from 0 in iteration order, giving keys like
        // order[lines][0][quantity], then order[lines][1][quantity]. An empty cart adds no line
        // fields.
        int i=0;

        for(FZCartLine cl : cart.line())
        {
            post.addParam(String.format("order[lines][%d][unit_price]",i), "" + cl.getUnitPrice());
            post.addParam(String.format("order[lines][%d][shipping_unit_price]",i), "" + cl.getShippingUnitPrice());
            post.addParam(String.format("order[lines][%d][quantity]",i), cl.getQuantity());
            // component_computed_id is filled from getCompId().
            post.addParam(String.format("order[lines][%d][component_computed_id]",i), cl.getCompId());
            post.addParam(String.format("order[lines][%d][label]",i), cl.getDescription());
            post.addParam(String.format("order[lines][%d][game_base_file]",i), cl.getArchiveFile());
            // Only the file name taken from the preview image by FZFileManager.getFilename is sent
            // here, not the file itself.
            post.addParam(String.format("order[lines][%d][game_control_file]",i), FZFileManager.getFilename(cl.getImgPreview()));
            i++;
        }

        return post;
    }

    /**
     * Adds the pending order.
     *
     * @param post the post
     * @param porder the porder
     * @return the fZ web service post
     */
    public static FZWebServicePost addPendingOrder(FZWebServicePost post, FZPendingOrder porder)
    {
        // The file is sent as a binary part named uploadFile. addPendingOrderNoFile sends the same
        // two fields without that part.
        return post.addParam("order[id]", porder.getId())
                .addParam("order[uploadToken]", porder.getUploadToken())
                .addFile("uploadFile", porder.getFile());
    }

    /**
     * Adds the pending order no file.
     *
     * @param post the post
     * @param porder the porder
     * @return the fZ web service post
     */
    public static FZWebServicePost addPendingOrderNoFile(FZWebServicePost post, FZPendingOrder porder)
    {
        return post.addParam("order[id]", porder.getId())
                .addParam("order[uploadToken]", porder.getUploadToken());
    }
}
