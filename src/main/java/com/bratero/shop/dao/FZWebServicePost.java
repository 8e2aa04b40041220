package com.bratero.shop.dao;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.bratero.shop.dao.connection.FZSSLHelper;
import com.bratero.shop.manager.FZShopManager;
import com.bratero.shop.model.FZAddress;
import com.bratero.shop.model.FZApplicationInfo;
import com.bratero.shop.model.FZCart;
import com.bratero.shop.model.FZError;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZLocaleInfo;
import com.bratero.shop.model.FZNoConnectionException;
import com.bratero.shop.model.FZOrder;
import com.bratero.shop.model.FZPendingOrder;
import com.bratero.shop.model.FZRecoveryUserContent;
import com.bratero.shop.model.FZUser;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Sends a multipart POST built by chained addParam and addFile calls, and handles the response as
 * FZWebServiceGet does. The builder is kept so that a retry can send the same fields again.
 */
@SuppressWarnings("deprecation")
public class FZWebServicePost extends AsyncTask<Void, Integer, Boolean> implements DialogInterface.OnClickListener
{
    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = FZWebServicePost.class.getSimpleName();

    /** The _wsUrl . */
    protected String _wsUrl;

    /** The _entityBuilder. */
    protected MultipartEntityBuilder _entityBuilder;

    /** The _context. */
    protected Context _context;

    /** The _error message for the connection. */
    protected FZError _error;

    /** The _response. */
    protected String _response;

    /** The _listener. */
    protected FZWebServiceListener _listener;

    /** If the connection failed. */
    private boolean connectionFailed;

    /** The long timeout. */
    private boolean longTimeout;

    /** If a retry is offered after a connection error. */
	private boolean retriesAllowed;

    /**
     * Instantiates a new FZ web service post.
     *
     * @param ctx the ctx
     * @param wsUrl the ws Url
     */
    public FZWebServicePost(Context ctx, String wsUrl)
    {
        _wsUrl = wsUrl;
        _context = ctx;
        // The new builder gets its charset and the shop[id] field from init before any caller
        // parameter is added.
        _entityBuilder = MultipartEntityBuilder.create();
        init();
    }

    /**
     * Instantiates a new FZ web service post for the retry.
     *
     * @param ctx the ctx
     * @param listener the listener
     * @param wsUrl the ws Url
     * @param builder the builder
     */
    protected FZWebServicePost(Context ctx, FZWebServiceListener listener, String wsUrl, MultipartEntityBuilder builder)
    {
        _wsUrl = wsUrl;
        // The builder of the failed attempt is reused, so the retry carries every field already
        // added to it, its charset and shop[id] included.
        _entityBuilder = builder;
        _listener = listener;
        _context = ctx;
        _error  = new FZError("");
        retriesAllowed = true;
    }

    /**
     * Sets up a new task and its builder; a retry keeps the builder as it is. Retries are on and
     * the short timeout is used by default. getShop() must return a shop here, because its id is read for the shop[id]
     * field every post starts with.
     */
    private void init()
    {
        _error  = new FZError("");
        connectionFailed = false;
        longTimeout = false;
        retriesAllowed = true;

        // The charset is set before any part is added, so text parts are written as UTF-8.
        _entityBuilder.setCharset(Charset.forName("UTF-8"));

        // add shop id to all post
        addParam("shop[id]", FZShopManager.getInstance().getShop().getId());
    }

    /**
     * Sets the listener.
     *
     * @param listener the listener
     * @return the fZ web service post
     */
    public FZWebServicePost setListener(FZWebServiceListener listener)
    {
        _listener = listener;
        return this;
    }

    /**
     * Sets the long timeout.
     *
     * @param isTimeoutLong the is timeout long
     * @return the fZ web service post
     */
    public FZWebServicePost setLongTimeout(boolean isTimeoutLong)
    {
        longTimeout = isTimeoutLong;
        return this;
    }

    
    /**
     * Allows retrying after a connection error.
     *
     * @param allowRetry the allow retry boolean value
     * @return the fZ web service post
     */
    public FZWebServicePost allowRetries(boolean allowRetry)
    {
    	this.retriesAllowed = allowRetry;
        return this;
    }
    
    /**
     * Adds the string parameter.
     *
     * @param name the name
     * @param value the value
     * @return the fZ web service post
     */
    public FZWebServicePost addParam(String name, String value)
    {
        // Each text value goes as its own part with content type application/json.
        _entityBuilder.addTextBody(name, value, ContentType.APPLICATION_JSON);

        // values may hold passwords or tokens, so only the name is logged
        FZLogger.d(LOG_TAG, name + "=***");

        return this;
    }

    /**
     * Adds the int parameter.
     *
     * @param name the name
     * @param value the value
     * @return the fZ web service post
     */
    public FZWebServicePost addParam(String name, int value)
    {
        // An int is sent in its decimal form, e.g. 42 becomes "42".
        addParam(name, ""+value);
        return this;
    }

    /**
     * Adds the double parameter.
     *
     * @param name the name
     * @param value the value
     * @return the fZ web service post
     */
    public FZWebServicePost addParam(String name, double value)
    {
        // The text form of a double is left entirely to FZTools.formatDouble.
        addParam(name, FZTools.formatDouble(value));
        return this;
    }

    /**
     * Adds the application info params.
     *
     * @param appInfo the application info
     * @return the fZ web service post
     */
    public FZWebServicePost addApplicationInfo(FZApplicationInfo appInfo)
    {
        // The grouped adders all delegate to FZPostHelper, which calls back into addParam, so
        // their fields are logged with masked values.
        return FZPostHelper.addApplicationInfo(this, appInfo);
    }

    /**
     * Adds the local info.
     *
     * @param localeInfo the locale info
     * @return the fZ web service post
     */
    public FZWebServicePost addLocalInfo(FZLocaleInfo localeInfo)
    {
        return FZPostHelper.addLocalInfo(this, localeInfo);
    }

    /**
     * Adds the user info.
     *
     * @param userInfo the user info
     * @return the fZ web service post
     */
    public FZWebServicePost addUserInfo(FZUser userInfo)
    {
        return FZPostHelper.addUserInfo(this, userInfo);
    }

    /**
     * Adds the recovery user content.
     *
     * @param userInfo the user
     * @return the fZ web service post
     */
    public FZWebServicePost addRecoveryUserContent(FZRecoveryUserContent userInfo)
    {
        return FZPostHelper.addRecoveryUserContent(this, userInfo);
    }

    /**
     * Adds the address.
     *
     * @param address the address
     * @return the fZ web service post
     */
    public FZWebServicePost addAddress(FZAddress address)
    {
        return FZPostHelper.addAddress(this, address);
    }

    /**
     * Adds the order.
     *
     * @param order the order
     * @return the fZ web service post
     */
    public FZWebServicePost addOrder(FZOrder order)
    {
        return FZPostHelper.addOrder(this, order);
    }

    /**
     * Adds the order lines.
     *
     * @param cart the cart
     * @return the fZ web service post
     */
    public FZWebServicePost addOrderLines(FZCart cart)
    {
        return FZPostHelper.addOrderLines(this, cart);
    }

    /**
     * Adds the pending order.
     *
     * @param porder the porder
     * @return the fZ web service post
     */
    public FZWebServicePost addPendingOrder(FZPendingOrder porder)
    {
        return FZPostHelper.addPendingOrder(this, porder);
    }

    /**
     * Adds the pending order no file.
     *
     * @param porder the porder
     * @return the fZ web service post
     */
    public FZWebServicePost addPendingOrderNoFile(FZPendingOrder porder)
    {
        return FZPostHelper.addPendingOrderNoFile(this, porder);
    }

    /**
     * Adds the file.
     *
     * @param name the name
     * @param file the file
     * @return the fZ web service post
     */
    public FZWebServicePost addFile(String name, File file)
    {
        // file must not be null, because getName() is called on it. That name is logged and is
        // also sent as the part's file name.
        FZLogger.d(LOG_TAG, name + "=" + file.getName());

        _entityBuilder.addBinaryBody(name, file, ContentType.DEFAULT_BINARY, file.getName());
        return this;
    }

    @Override
    protected void onPreExecute() {}

    /**
     * Creates the http client.
     *
     * @param largeTimeout whether a long timeout is used
     * @return the http client
     */
    protected HttpClient createHttpClient(boolean largeTimeout)
    {
        // largeTimeout comes from setLongTimeout. The method is protected so a subclass can supply
        // its own client.
        return FZSSLHelper.getNewHttpClient(largeTimeout);
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            // With no network it fails at once with connectionFailed set, so onPostExecute either
            // starts a retry or shows the connection error dialog.
            if(!FZTools.isConnected(_context))
            {
                _error = new FZError(new FZNoConnectionException(_context).getMessage());
                connectionFailed = true;
                return false;
            }

            HttpClient http = createHttpClient(longTimeout);
            HttpPost post = new HttpPost(_wsUrl);

            FZLogger.d(LOG_TAG, "Hitting: " + _wsUrl);

            // The entity is built from the builder on each attempt, so a retry rebuilds it from
            // the same builder.
            post.setEntity(_entityBuilder.build());
            HttpResponse rep = http.execute(post);

            InputStream is = rep.getEntity().getContent();
            _response = FZTools.convertStreamToString(is);

            is.close();

            FZLogger.d(LOG_TAG, "Response: " + _response);

            try
            {
                Gson gson = new Gson();
                // Every body is first read as FZError. A body that fails to parse or has no error
                // counts as success, because parse exceptions are swallowed.
                _error = gson.fromJson(_response, FZError.class);

                if(_error != null && _error.hasError())
                {
                    FZLogger.e(LOG_TAG, _error.getError());
                    return false;
                }
            }
            catch(Exception e){}

            // onReceive runs on the background thread, before onReceiveUI runs on the main thread.
            if(_listener != null)
                _listener.onReceive(_response);

        }
        catch (ConnectException ce)
        {
            ce.printStackTrace();

            if (_listener != null)
                _error = new FZError(new FZNoConnectionException(_context).getMessage());

            connectionFailed = true;
            return false;
        }
        catch (SocketTimeoutException ste)
        {
            ste.printStackTrace();

            if (_listener != null)
                _error = new FZError(new FZNoConnectionException(_context).getMessage());

            connectionFailed = true;
            return false;
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // Failures other than refused or timed out connections leave connectionFailed false.
            // They therefore reach the listener's onError instead of a retry.
            if (_listener != null)
                _error = new FZError(_context.getString(FZTools.getStringId("fz_alert_title_errorConnect")));

            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        // connection has failed
        if(!result && connectionFailed)
        {
        	// we can allow the client to retry to send after an error connection
        	if (this.retriesAllowed) {
        		// This task implements DialogInterface.OnClickListener, and its onClick starts the
        		// next attempt. In both connection failure branches the listener gets neither
        		// onReceiveUI nor onError.
        		FZTools.retryConnection(_context, this);
			}
        	else {
        		// just show a error message
        		FZTools.showConnectionErrorDialog(_context);
        	}
            
        }
        // success, or a failure that is not a connection error
        else if (_listener != null)
        {
            // _error here is either the server error parsed from the body or the one set by a
            // catch block while a listener existed.
            if(result)
                _listener.onReceiveUI(_response);
            else
                _listener.onError(new FZException(_error.getError()));
        }
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // An AsyncTask runs only once, so the retry is a new task that keeps the listener, URL,
        // builder and timeout. retriesAllowed is on, as it was for this task to offer the retry.
        new FZWebServicePost(_context, _listener, _wsUrl, _entityBuilder).setLongTimeout(longTimeout).execute();
    }
}
