/*
 * Sends one blocking HTTP GET or POST to a fixed URL and keeps the response status and body for
 * the caller to read afterwards. The caller adds headers and, for POST, a body, then calls doGET
 * or doPOST; each call rewrites code and result, so getCode and getResult reflect the latest
 * request. Both methods return true whenever a response was read, including 4xx and 5xx answers,
 * and false only when an exception was thrown, so callers must check getCode to tell success from
 * an error status.
 */
package uk.co.tallevel.fliplayer.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

/**
 * A Http Request - currently only support GET or POST
 */
public class RestfulHttpRequest {

    private final String url;
    private String requestBody;
    /**
     * Stays empty until a body is read; a failed request leaves the body from any earlier call in
     * place.
     */
    private String result = "";
    /**
     * Stays -1 until a status arrives; getResponseCode also gives -1 for a reply that is not valid
     * HTTP, and then no body is read.
     */
    private int code = -1;
    /**
     * Keyed by header name, so adding the same name twice keeps only the last value, and headers
     * are applied in no set order.
     */
    private HashMap<String, String> headers = new HashMap<>();


    /**
     * Constructor using url.
     *
     * @param url
     */
    public RestfulHttpRequest(String url) {
        this.url = url;
    }

    /**
     * Add header to the request.
     *
     * @param key
     * @param value
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public boolean doGET() {
        HttpURLConnection urlConnection = null;

        try {
            URL urlCon = new URL(url);
            urlConnection = (HttpURLConnection) urlCon.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);

            // header
            urlConnection.setRequestMethod("GET");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Connect and read limits are 10 seconds each, so a stalled server ends in a timeout
            // exception and a false return.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            // connect
            urlConnection.connect();
            code = urlConnection.getResponseCode();
            if (code != -1) {
                BufferedReader streamReader;
                if (code >= 200 && code < 300) {
                    streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                } else {
                    // Non-2xx bodies are only on the error stream; getInputStream would throw for
                    // these codes. The error stream is null when the answer has no body.
                    InputStream error = urlConnection.getErrorStream();
                    streamReader = new BufferedReader(new InputStreamReader(error != null ? error : new ByteArrayInputStream(new byte[0]), "UTF-8"));
                }
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                result = responseStrBuilder.toString();
            }

        } catch (Throwable ex) {
            // Throwable is caught, so even errors end as a logged false return; code may already
            // hold the status if the failure came while reading the body.
            Timber.e(ex, ex.getMessage());
            return false;
        } finally {
            try {
                // If the URL is malformed the connection was never opened and is still null here;
                // the resulting exception is caught and ignored below.
                urlConnection.disconnect();
            } catch (Exception ex) {
                //swallow exception
            }
        }
        return true;
    }

    /**
     * Send a Http Post Request to the server and wait for a response.
     *
     * @return true if the load was successful, false if it failed
     */
    public boolean doPOST() {
        HttpURLConnection urlConnection = null;
        try {
            URL urlCon = new URL(url);
            // Both branches assign the same HttpURLConnection variable; the https branch casts to
            // the TLS subclass first.
            if (url.startsWith("https")) {
                urlConnection = (HttpsURLConnection) urlCon.openConnection();
            } else {
                urlConnection = (HttpURLConnection) urlCon.openConnection();
            }
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(true);

            // header
            urlConnection.setRequestMethod("POST");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            //post body
            if (requestBody != null) {
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // The body is always encoded as UTF-8; no Content-Type is set here, so callers
                // pass one through addHeader if the server needs it.
                wr.write(requestBody.getBytes("UTF-8"));
                wr.flush();
                wr.close();
            }
            // Asking for the status after the body is written sends the request and blocks until
            // the reply arrives.
            code = urlConnection.getResponseCode();
            if (code != -1) {
                BufferedReader streamReader;

                if (code >= 200 && code < 300) {
                    streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                } else {
                    InputStream error = urlConnection.getErrorStream();
                    streamReader = new BufferedReader(new InputStreamReader(error != null ? error : new ByteArrayInputStream(new byte[0]), "UTF-8"));
                }
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }

                result = responseStrBuilder.toString();
            }

        } catch (Exception ex) {
            // Unlike doGET, only Exception is caught here, so an Error still propagates once the
            // finally block has run.
            Timber.e(ex, ex.getMessage());
            return false;
        } finally {
            try {
                urlConnection.disconnect();
            } catch (Exception ex) {
                //swallow exception
            }
        }
        return true;
    }

    /**
     * Set the request body to be sent in the body of the POST.
     *
     * @param requestBody
     */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

    public String getUrl() {
        return url;
    }

}
