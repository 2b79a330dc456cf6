/*
 * Posts one JSON request to an endpoint and keeps the outcome on the task: request does the work
 * on the calling thread and fills statusCode and either response or errorResponse. When started as
 * an AsyncTask, doInBackground calls request, and the main-thread callbacks pass the task itself
 * to the DoneListener. The listener can then read the response, error response and status from it.
 */
package com.norrarix.bike.internet;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.norrarix.bike.resources.ErrorResponse;
import com.norrarix.bike.resources.Params;
import com.norrarix.bike.resources.Response;
import com.norrarix.bike.utils.Logger2;
import com.norrarix.bike.utils.Resource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request to the backend in the background: the Params go out as JSON, the answer comes back as
 * a Response, or as an ErrorResponse with the HTTP status. The listener hears the outcome on the
 * main thread.
 */
public class WebAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = "WebAsyncTask";
    /**
     * Shared by every request for sending Params and parsing answers; CloudSyncTask also uses it
     * to parse entry fields.
     */
    protected static final Gson gson = new Gson();

    public interface DoneListener {
        void onTaskCancelled(Object controller);

        void onResultSuccessful(Object controller);

        void onResultFailed(Object controller);
    }

    protected final Resource.ApiEndpoint endpoint;
    protected final Params params;
    private DoneListener doneListener;
    private Response response;
    private ErrorResponse errorResponse;
    private int statusCode;

    public WebAsyncTask(Resource.ApiEndpoint endpoint, Params params) {
        this.endpoint = endpoint;
        this.params = params;
    }

    public void setDoneListener(DoneListener doneListener) {
        this.doneListener = doneListener;
    }

    public Response getResponse() {
        return response;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    /**
     * The HTTP status of the answer; 0 when no answer came.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Sends the request on the calling thread; true when the server took it.
     */
    public boolean request() {
        // Waits up to 10 seconds to connect and 20 seconds for data.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(gson.toJson(params).getBytes("UTF-8"));
            out.close();

            statusCode = connection.getResponseCode();
            // Any status below 400 counts as success, so a 3xx answer is parsed as a Response.
            boolean ok = statusCode < 400;
            // Error bodies come from getErrorStream, which can be null; read then gives "", and
            // Gson turns an empty string into a null ErrorResponse.
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            if (ok) {
                response = gson.fromJson(body, Response.class);
            } else {
                errorResponse = gson.fromJson(body, ErrorResponse.class);
            }
            return ok;
        } catch (Exception e) {
            // An exception thrown after the status was read, such as a body that is not valid
            // JSON, also ends here.
            Logger2.error(TAG, endpoint.name() + ": " + e);
            // Overwrites any status already read, so an unparsable answer reports 0, not its HTTP
            // status.
            statusCode = 0;
            return false;
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // The whole body is held in memory and decoded as UTF-8.
        return bytes.toString("UTF-8");
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return request();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (doneListener == null) {
            return;
        }
        if (successful) {
            doneListener.onResultSuccessful(this);
        } else {
            doneListener.onResultFailed(this);
        }
    }

    @Override
    protected void onCancelled() {
        if (doneListener != null) {
            doneListener.onTaskCancelled(this);
        }
    }
}
