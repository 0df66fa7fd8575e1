package uk.co.tallevel.fliplayer.mpp;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.net.RestfulHttpRequest;

/**
 * Looks up a stream: the URL answers with the HLS playlist and the MP4 file to play. The callback
 * is called on the main thread.
 */
public class StreamAsyncVideo extends AsyncTask<Void, Void, String[]> {

    public interface Callback {
        void success(String hls, String mp4);

        void failed();
    }

    private final String url;
    private final Callback callback;

    public StreamAsyncVideo(Context context, String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Returns the HLS and MP4 URLs, or null when the lookup failed.
     */
    @Override
    protected String[] doInBackground(Void... nothing) {
        RestfulHttpRequest request = new RestfulHttpRequest(url);
        // No answer or any code other than 200 is a failure.
        if (!request.doGET() || request.getCode() != 200) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(request.getResult());
            // HLS is required, and a missing value fails the lookup. MP4 is optional and becomes
            // "" when absent.
            return new String[]{json.getString("HLS"), json.optString("MP4")};
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] urls) {
        if (urls == null) {
            callback.failed();
        } else {
            // mp4 may be "" but is never null.
            callback.success(urls[0], urls[1]);
        }
    }
}
