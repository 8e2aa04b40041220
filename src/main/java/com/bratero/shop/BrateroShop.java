package com.bratero.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.bratero.shop.activities.FZProductSelectActivity;
import com.bratero.shop.dao.FZWebServiceGet;
import com.bratero.shop.dao.FZWebServiceListener;
import com.bratero.shop.dao.connection.FZSSLHelper;
import com.bratero.shop.manager.FZCartManager;
import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.manager.FZResourceManager;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.manager.FZTypeFaceManager;
import com.bratero.shop.manager.FZUserInitializer;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZResourceState;
import com.bratero.shop.utils.FZImageCache;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;

import java.util.List;

/**
 * The Class BrateroShop. Starting point of the plugin. To initialize it, call
 * the constructor then call {@link BrateroShop#initWithStoreIdentifier(Activity, String, String)}.
 * The plugin is ready to display products after this call.
 */
public class BrateroShop implements FZWebServiceListener, FZResourceManager.FZResourceStateChangeListener {

    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = BrateroShop.class.getSimpleName();

    /** The package name. */
    private static String appPackageName;

    /** The current activity which launches the plugin. */
    private static Activity currentActivity;

    /** The store identifier. */
    private String storeIdentifier;

    /** The store token. */
    private String storeToken;

    /** The distant resource url. */
    private String distantResourceUrl;

    /**
     * Gets the app package name.
     *
     * @return the app package name
     */
    public static String getAppPackageName() {
        return appPackageName;
    }

    /**
     * Initializes the shop. Fill the application informations
     * and initialize the manager class.
     *
     * @param activity
     *            the current {@link Activity} of the floating shop
     * @param storeIdentifier
     *            the store identifier of the client
     * @param storeToken
     *            the store token of the client
     */
    public void initWithStoreIdentifier(Activity activity, String storeIdentifier, String storeToken) {

        // Must be set first: the resource lookups below, and every later lookup by name, resolve
        // names in this package.
        appPackageName = activity.getApplicationContext().getPackageName();

        ///////////////////////////////////////////////////////////////
        // Initialization
        ///////////////////////////////////////////////////////////////
        FZTypeFaceManager.getInstance().init(activity);
        // These helpers are initialized before any web service is created.
        FZSSLHelper.init(activity);
        FZTools.init(activity);

        // Static, so it is shared by all instances. Until this runs, isActivityAvailable() is
        // false, and setDistantResources() and show() do nothing but log.
        currentActivity = activity;
        this.storeIdentifier = storeIdentifier;
        this.storeToken = storeToken;

        /** Obtains the url of the store shop from the resources */
        int uriSslShop_id = FZTools.getResourseIdByName(appPackageName, "string", "fz_server_domain_ssl");
        int uriShop_id = FZTools.getResourseIdByName(appPackageName, "string", "fz_server_shop");
        // The SSL domain is followed by the shop path. The path's format string takes the
        // identifier first and the token second.
        String url = activity.getString(uriSslShop_id) + String.format(activity.getString(uriShop_id),
                this.storeIdentifier, this.storeToken);

        /** Creates the web service */
        FZWebServiceGet wsGet = new FZWebServiceGet(activity, url);

        /** Sets the current object as callback for the result of the web service. */
        wsGet.setListener(this);

        /** Starts the web service. */
        wsGet.execute();
    }

    /**
     * The shop must be set before the user is initialized. isShopInitialized() depends on this
     * call having run.
     */
    @Override
    public void onReceive(String result) {

        /** Initialize the shop. */
        FZShopManager.getInstance().setShop(result);
        FZLogger.d(LOG_TAG, "Shop initialized");

        /** Initialize the user associated to the api keys. */
        FZUserInitializer fzUserInit = new FZUserInitializer(currentActivity);
        fzUserInit.init();
    }

    @Override
    public void onReceiveUI(String result) {
        // Not Implemented
    }

    @Override
    public void onError(FZException ex) {
        // The error is shown on the activity passed to initWithStoreIdentifier.
        FZTools.showMessage(currentActivity, ex.getMessage());
        FZLogger.e(LOG_TAG, ex.getMessage());
    }

    /**
     * Sets the allowed resources list.
     *
     * @param resources
     *            a list of {@link FZ3DResource} object
     */
    public void setResources(List<FZ3DResource> resources) {
        FZResourceManager.getInstance().loadLocalResources(resources);
    }

    /**
     * Sets the allowed resources. This method is to be called when working with
     * distant resources. On the server the resource property is configured.
     *
     * @param url
     *            The server url to load properties from.
     */
    public void setDistantResources(String url) {

        if (isActivityAvailable()) {

            // Keep an unique reference of the url (used on Connection Error)
            distantResourceUrl = url;

            ///////////////////////////////////////////////////////
            // Loading 3D Resources from Server
            // This instruction is asynchronous and will send an
            // onStateChanged callBack to listeners
            ///////////////////////////////////////////////////////
            FZResourceManager.getInstance().addListener(this);
            FZResourceManager.getInstance().loadRemoteResources(currentActivity, url);
        }
    }

    /**
     * Starts the plugin.
     */
    public void show() {
        // These four steps reset the state of any earlier session. They run even when no activity
        // is available.
        FZProductSelectActivity.LOAD_PAYMENT = false;
        FZImageCache.clear();
        FZFileManager.deleteMainFolderContent();
        FZCartManager.clear();
        if (isActivityAvailable()) {
            startProductSelect();
        }
    }

    /**
     * Checks whether the shop is initialized or not.
     *
     * @return true, if the shop is initialized
     */
    public boolean isShopInitialized() {

        return FZShopManager.getInstance().isDefined();
    }

    /**
     * Starts the {@link FZProductSelectActivity} activity.
     */
    private void startProductSelect() {
        FZLogger.d(LOG_TAG, "Start plugin");

        // Once the plugin is started, a later loading error no longer opens the retry dialog from
        // here.
        FZResourceManager.getInstance().removeListener(this);
        Intent intent = new Intent(currentActivity, FZProductSelectActivity.class);
        currentActivity.startActivity(intent);
    }

    /**
     * Checks if the plugin activity is available.
     *
     * @return true, if the activity is available
     */
    private boolean isActivityAvailable() {
        if (currentActivity == null) {
            FZLogger.w(LOG_TAG,
                    "Activity is null. initWithStoreIdentifier has not been called!");
        }
        return currentActivity != null;
    }

    @Override
    public void onStateChanged(FZResourceState state) {

        switch (state) {

            case LOADING_ERROR:
                // Retrying calls setDistantResources again, which registers this listener again
                // before reloading.
                FZTools.retryConnection(currentActivity, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        setDistantResources(distantResourceUrl);
                    }
                });
                break;
            // Stops listening once loaded. It falls through to default, which only breaks.
            case LOADED:
                FZResourceManager.getInstance().removeListener(this);
            default:
                break;
        }
    }
}
