package com.bratero.shop.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.bratero.shop.dao.connection.FZSSLHelper;
import com.bratero.shop.model.FZError;
import com.bratero.shop.model.FZException;
import com.bratero.shop.model.FZNoConnectionException;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.google.gson.Gson;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Runs one GET, checks the body for a server error by parsing it as FZError, and reports to the
 * listener. It also serves as the click listener that starts a retry.
 */
@SuppressLint("DefaultLocale")
public class FZWebServiceGet extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnClickListener
{
    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = FZWebServiceGet.class.getSimpleName();

    /** The _wsUrl . */
    private String _wsUrl;

    /** The _context. */
    private Context _context;

    /** The _error message for the connection. */
    protected FZError _error;

    /** The _response. */
    private String _response;

    /** The count of reconnection. */
    private int retryCount;

    /** If the connection failed. */
    private boolean connectionFailed;

    /** If we do not want to reconnect when failed. */
    private boolean noReconnect;
    
    /** If we want to disable ssl. */
    private boolean sslDisabled;

    /** The _listener for AsyncTask. */
    private FZWebServiceListener _listener;


    /**
     * Instantiates a new FZ web service get.
     *
     * @param ctx the ctx
     * @param wsUrl the ws Url
     */
    public FZWebServiceGet(Context ctx, String wsUrl)
    {
        _wsUrl = wsUrl;
        _context = ctx;
        _error  = new FZError("");
        retryCount = 0;
        connectionFailed = false;
        noReconnect = false;
        sslDisabled = false;
    }

    /**
     * Instantiates a new FZ web service get.
     *
     * @param ctx the ctx
     * @param wsUrl the ws Url
     * @param retries the number of earlier tries
     */
    public FZWebServiceGet(Context ctx, String wsUrl, int retries)
    {
        _wsUrl = wsUrl;
        _context = ctx;
        _error  = new FZError("");
        retryCount = retries;
        connectionFailed = false;
        noReconnect = false;
        sslDisabled = false;
        
        // Only a retries value of Integer.MAX_VALUE passes this test. Such a task is cancelled at
        // construction, which stops the retry chain before retryCount + 1 would wrap around.
        if (retries >= Integer.MAX_VALUE)
            this.cancel(true);
    }

    /**
     * Sets the listener.
     *
     * @param listener the listener
     * @return the fZ web service get
     */
    public FZWebServiceGet setListener(FZWebServiceListener listener)
    {
        _listener = listener;
        return this;
    }
    
    /**
     * Do no reconnect.
     *
     * @return the fZ web service get
     */
    public FZWebServiceGet doNotReconnect()
    {
        noReconnect = true;
        return this;
    }
    
    /**
     * Disable SSL
     *
     * @return the fZ web service get
     */
    public FZWebServiceGet noSSL()
    {
    	sslDisabled = true;
    	return this;
    }
    
    @Override
    protected void onPreExecute() {}

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            // With no network it fails at once with connectionFailed set, so onPostExecute starts
            // a retry unless doNotReconnect was called.
            if(!FZTools.isConnected(_context))
            {
                _error = new FZError(new FZNoConnectionException(_context).getMessage());
                connectionFailed = true;
                return false;
            }
            
            HttpURLConnection http;
            // noSSL switches to FZSSLHelper's simple connection instead of getHttpURLConnection.
            if (sslDisabled)
            	http = new FZSSLHelper().getSimpleHttpURLConnection(_wsUrl);
            else
            	http = new FZSSLHelper().getHttpURLConnection(_wsUrl);
            
            FZLogger.d(LOG_TAG, "Hitting: " + _wsUrl);

            _response = FZTools.convertStreamToString(http.getInputStream());

            FZLogger.d(LOG_TAG, "Response: " + _response);

            try
            {
                Gson gson = new Gson();
                // Every body is first read as FZError. A body that fails to parse, parses to null,
                // or has no error counts as success and is passed on unchanged, because parse
                // exceptions are swallowed.
                _error = gson.fromJson(_response, FZError.class);

                if(_error != null && _error.hasError())
                {
                    FZLogger.e(LOG_TAG, _error.getError());
                    return false;
                }
            }
            catch(Exception e){}

            // onReceive runs on the background thread. onReceiveUI follows later on the main
            // thread from onPostExecute.
            if(_listener != null)
                _listener.onReceive(_response);
        }
        catch (SocketTimeoutException ste)
        {
            ste.printStackTrace();

            // _error is only replaced when a listener exists, because onPostExecute reads it only
            // in that case.
            if (_listener != null) {
                _error = new FZError(new FZNoConnectionException(_context).getMessage());
            }

            connectionFailed = true;
            return false;
        }
        catch (ConnectException ce)
        {
            ce.printStackTrace();

            if (_listener != null) {
                _error = new FZError(new FZNoConnectionException(_context).getMessage());
            }

            connectionFailed = true;

            return false;
        }
        catch(Exception e)
        {
            // Other failures leave connectionFailed false, so no retry is started. The listener
            // gets onError with the generic connection error text.
            e.printStackTrace();

            if (_listener != null)
                _error = new FZError(_context.getString(FZTools.getStringId("fz_alert_title_errorConnect")));

            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // A retry happens only for the connection failures above (no network, refused, timed out)
        // when doNotReconnect was not called. In that branch the listener is not notified.
        if(!result && connectionFailed && ! noReconnect)
        {
            FZTools.retryConnection(_context, this);
        }
        else if (_listener != null)
        {
            if(result)
                _listener.onReceiveUI(_response);
            else
                _listener.onError(new FZException(_error.getError()));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // An AsyncTask runs only once, so a retry is a new task with retryCount + 1. It carries the
        // listener and the noSSL setting over; doNotReconnect needs no carrying, since such a task
        // never offers a retry.
        FZWebServiceGet retry = new FZWebServiceGet(_context, _wsUrl, retryCount + 1).setListener(_listener);
        if (sslDisabled)
            retry.noSSL();
        retry.execute();
    }
}
