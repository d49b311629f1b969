/*
 * Talks to the licence server at the endpoint from Environment. registerForLicense exchanges an
 * activation token for a License and waits for the answer. checkLicence posts the stored licence
 * and reports the server's config later through a Callback. Both run their request in an AsyncTask
 * and share connection parameters set from the HTTP timeout. Failures do not reach the caller as
 * exceptions; they appear as a null body and status 0.
 */
package com.jaltarix.passwearforgood;

import android.os.AsyncTask;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public enum HttpService {
    SINGLETON;

    /**
     * Built once at class initialization; the same HTTP timeout is used for both the connect and
     * socket timeouts.
     */
    private static final HttpParams HTTP_PARAMS = getHttpParams();
    
    private static HttpParams getHttpParams() {
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = Environment.SINGLETON.getHttpTimeoutMillis();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = Environment.SINGLETON.getHttpTimeoutMillis();
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        return httpParameters;
    }
    
    public HttpResult<License> registerForLicense(String token) {
        try {
            // The token is appended to the path as it is; for example, token abc gives
            // <endpoint>/register/abc.
            String url = Environment.SINGLETON.getEndpointUrl() + "/register" + "/" + token;
            final HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            final HttpClient httpClient = new DefaultHttpClient(HTTP_PARAMS);

            // The calling thread blocks on get() for up to the HTTP timeout. A timeout or
            // interruption is caught below and yields status 0.
            HttpResponse response = new AsyncTask<Void, Void, HttpResponse>() {
                protected HttpResponse doInBackground(Void... voids) {
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpGet);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed request returns null, which skips parsing and falls through to
                        // the (null, 0) result.
                        response = null;
                    }
                    return response;
                }
            }.execute().get(Environment.SINGLETON.getHttpTimeoutMillis(), TimeUnit.MILLISECONDS);

            if (response != null)
            {
                HttpEntity entity = response.getEntity();
                String responseBody = CharStreams.toString(new InputStreamReader(entity.getContent(), Charsets.UTF_8));

                License license = null;
                // An empty body, or JSON without email or key, leaves the licence null but keeps
                // the real status; for example, a 404 with no body gives absent content and 404.
                if (responseBody.length() > 0) {
                    try {
                        JSONObject resultObject = new JSONObject(responseBody);
                        license = new License(resultObject.getString("email"), resultObject.getString("key"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return new HttpResult<>(license, response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HttpResult<>(null, 0);
    }

    public void checkLicence(License license, final Callback callback) {
        try {
            // Posts {"email": ..., "key": ...} as UTF-8 JSON. Unlike registerForLicense, it
            // returns at once, and the callback runs later on the AsyncTask worker thread.
            String url = Environment.SINGLETON.getEndpointUrl() + "/license";
            final HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            JSONObject body = new JSONObject();
            body.put("email", license.getEmail());
            body.put("key", license.getLicense());
            String json = body.toString();

            httpPost.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));

            final HttpClient httpClient = new DefaultHttpClient(HTTP_PARAMS);
            new AsyncTask<Void, Void, HttpResponse>() {
                protected HttpResponse doInBackground(Void... voids) {
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpPost);
                        HttpEntity entity = response.getEntity();
                        String responseBody = CharStreams.toString(new InputStreamReader(entity.getContent(),
                                Charsets.UTF_8));
                        JSONObject config;
                        try {
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            // A body that is not a JSON object, or that has no config object, is
                            // wrapped as {"value": body} so the callback still receives the
                            // status.
                            config = jsonResponse.getJSONObject("config");
                        } catch (JSONException e) {
                            // if response is not a valid json object, assume it is a
                            // simple string containing an error message
                            config = new JSONObject("{\"value\":\"" + responseBody + "\"}");
                        }
                        callback.call(config, response.getStatusLine().getStatusCode());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Status 0 with a null object tells the callback that no usable response
                        // was read. This includes wrapped text that itself fails to parse.
                        callback.call(null, 0);
                        response = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.call(null, 0);
                        response = null;
                    }
                    return response;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures, such as building the body, reach the callback on the calling thread
            // instead.
            callback.call(null, 0);
        }
    }

    /**
     * Receives the config object or null, and the HTTP status, or 0 when no response was read.
     */
    public interface Callback {
        void call(JSONObject filterValues, int httpCode);
    }
}
