/*
 * Fetches the user's points from the points API on its own thread and repeats at the interval the
 * server asks for. Each round sends a GET whose token is the md5 of clientId+appId+secretKey and
 * parses a JSON object. It then reports an error, rejects a response whose md5 field does not
 * match md5 of clientId+appId+points+secretKey, or delivers the points. Every listener call is
 * posted to the given Handler, so it runs on that Handler's thread. A retry of 0, any exception or
 * an interrupt ends the loop.
 */
package com.galtafen.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galtafen.sdk.GaltaFenEventListener.Error;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PointsGetter extends Thread {

	private static final String TAG = "PointsGetter";
	
    /**
     * A server retry value of 0 means deliver the points once and stop polling.
     */
    private static final int DONT_RETRY = 0;

    private String clientId;
    private String appId;
    private String secretKey;
    private String customParams;
    private String uuid;
    private boolean verbose;
    private Context context;
    private GaltaFenEventListener listener;
    private Handler handler;

    public PointsGetter(String clientId, String appId, String secretKey, String customParams, String uuid, boolean verbose, Context context,
                        GaltaFenEventListener listener, Handler handler) {
        // parameters:
        this.clientId = clientId;
        this.appId = appId;
        this.secretKey = secretKey;
        this.customParams = customParams;
        this.uuid = uuid;
        this.verbose = verbose;
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    private void getPoints() {
        // we compute the security code
        String token = GaltaFenUtils.md5(clientId + appId + secretKey);

        // creation of the url asking for the points
        String url = String.format(GaltaFenConfig.GET_POINTS_URL.get() + "?app_id=%s&client_id=%s&token=%s&uuid=%s&", appId, clientId, token, uuid);

        // we add custom parameters to URL
        if (customParams != null && customParams.length() > 0) {
            url += customParams;
            if (!customParams.endsWith("&"))
                url += "&";
        }

        int retryIn;

        do {
            try {

                String response = GaltaFenUtils.executeHttpGet(context, url, verbose, true);
                
                // An interrupt during the request ends the thread without telling the listener.
                if (Thread.currentThread().isInterrupted())
                    return;

                // we succeeded to ask the API Get Points
                if (verbose)
                    Log.i (TAG, "Server response: " + response);

                // A response that is not a JSON object fails the cast and falls to the generic
                // catch, which reports API_ERROR_SERVER.
                JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();

                if (jsonObject.has("error")) {
                    final int errorCode = jsonObject.getInt("error");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener returns true when it handled the error; false makes the
                            // posted runnable throw on the Handler's thread.
                            if (!listener.onError(Error.fromOrdinal(errorCode)))
                                throw new RuntimeException(Error.fromOrdinal(errorCode).toString());
                        }
                    });
                    return;
                }

                final String responsePoints = jsonObject.getString("points");
                String responseHash = jsonObject.getString("md5");

                String hash = GaltaFenUtils.md5(clientId + appId + responsePoints + secretKey);
                // The comparison is exact and case-sensitive, so the server hash must match the
                // form GaltaFenUtils.md5 returns.
                if (!responseHash.contentEquals(hash)) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!listener.onError(Error.API_ERROR_FRAUD))
                                    throw new RuntimeException(Error.API_ERROR_FRAUD.toString());
                            }
                        });
                    return;
                }
                
                if(verbose)
                	Log.i(TAG,"before create handler: "+response);
                // if hash is OK, then call onReceivePoints
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(verbose)
                            Log.i(TAG,"Received Points");
                        listener.onReceivePoints(responsePoints);
                    }
                });
                
                if(verbose)
                	Log.i(TAG,"after create handler: "+response);

                // and then we wait if necessary
                retryIn = jsonObject.getInt("retry");

                if (retryIn == DONT_RETRY)
                    return;
                else
                    Thread.sleep(retryIn * 1000);

            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (verbose)
                    Log.e(TAG, e.toString());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!listener.onError(Error.API_ERROR_SERVER))
                            throw new RuntimeException(Error.API_ERROR_SERVER.toString());
                    }
                });
                return;
            }
        } while (!Thread.interrupted());
    }

    @Override
    public void run() {
        getPoints();
    }
}
