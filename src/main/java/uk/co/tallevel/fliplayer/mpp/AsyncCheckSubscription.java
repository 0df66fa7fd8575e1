/*
 * Checks the linked account's subscription with one GET on a background thread, then maps the
 * result to exactly one Callback method on the main thread. doInBackground reads the stored email,
 * base URL and token from shared preferences and builds the request URL. It passes the status code
 * as its return value and the body through the result field. onPostExecute accepts two response
 * shapes, a ServiceInformation array or a plain Result field, and tells the callback which one it
 * parsed through newApi.
 */
package uk.co.tallevel.fliplayer.mpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.net.RestfulHttpRequest;

/**
 * Asks the club's Player account service whether the linked account has an active subscription.
 * With no linked account the request is skipped and cancelled() is called. An active answer
 * stores the time of the check as LAST_CHECK. The callback is called on the main thread.
 */
public class AsyncCheckSubscription extends AsyncTask<Void, Void, Integer> {

    /**
     * A run that is cancelled gets cancelled() from onCancelled, and onPostExecute is not called
     * for it.
     */
    public interface Callback {
        void success(String result, boolean newApi);

        void invalidSubscription(String result, boolean newApi);

        void invalidLogin();

        void noInternet();

        void cancelled();
    }

    private final String uuid;
    private final SharedPreferences preferences;
    private final Callback callback;
    /**
     * Starts empty, so callbacks called without a response body get "".
     */
    private String result = "";

    public AsyncCheckSubscription(Context context, String uuid, Callback callback) {
        this.uuid = uuid;
        this.preferences = context.getSharedPreferences(PlayerApplication.PREF_FILE, Context.MODE_PRIVATE);
        this.callback = callback;
    }

    /**
     * Returns the response code, or null when no answer was had.
     */
    @Override
    protected Integer doInBackground(Void... nothing) {
        // Only the stored email gates the check. An empty token is still sent, as an empty Token
        // value.
        if (preferences.getString(PlayerApplication.PREF_PLAYER_EMAIL, "").isEmpty()) {
            // No linked account: onCancelled reports it instead of onPostExecute.
            cancel(false);
            return null;
        }
        // The query is the base URL followed by /api/subscription, with DeviceId and Token escaped
        // by Uri.encode so spaces and ampersands cannot break the query.
        String url = preferences.getString(PlayerApplication.CLUB_PLAYER_URL, "") + "/api/subscription"
                + "?DeviceId=" + Uri.encode(uuid)
                + "&Token=" + Uri.encode(preferences.getString(PlayerApplication.PREF_MPP_TOKEN, ""));
        RestfulHttpRequest request = new RestfulHttpRequest(url);
        if (!request.doGET()) {
            return null;
        }
        // Written on the background thread and read in onPostExecute; AsyncTask makes this write
        // visible on the main thread.
        result = request.getResult();
        return request.getCode();
    }

    @Override
    protected void onCancelled() {
        callback.cancelled();
    }

    @Override
    protected void onPostExecute(Integer code) {
        // A null code means noInternet and 401 means invalidLogin. Any other code except 200 means
        // invalidSubscription with newApi false, and only a 200 body is parsed.
        if (code == null) {
            callback.noInternet();
        } else if (code == 401) {
            callback.invalidLogin();
        } else if (code != 200) {
            callback.invalidSubscription(result, false);
        } else {
            boolean newApi = false;
            boolean active = false;
            try {
                JSONObject json = new JSONObject(result);
                // The presence of the ServiceInformation key alone chooses the format.
                newApi = json.has("ServiceInformation");
                if (newApi) {
                    JSONArray services = json.getJSONArray("ServiceInformation");
                    // Stops at the first active service. For example, statuses "Expired" then
                    // "ACTIVE" give active true at i = 1, because the match ignores case.
                    for (int i = 0; i < services.length() && !active; i++) {
                        String status = services.getJSONObject(i).getJSONObject("SubscriptionInformation").getString("SubscriptionStatus");
                        active = status.equalsIgnoreCase("active");
                    }
                } else {
                    // optString gives "" when Result is missing, so a missing key counts as not
                    // active.
                    active = json.optString("Result").equalsIgnoreCase("success");
                }
            } catch (JSONException e) {
                // A body that is not JSON, or a service entry missing a key, lands here. active
                // stays false, so the check reports invalidSubscription, with newApi as it was set
                // before the throw.
                Timber.e(e, e.getMessage());
            }
            if (active) {
                // The time is stored before success is called, so the callback already sees the
                // new LAST_CHECK.
                preferences.edit().putLong(PlayerApplication.LAST_CHECK, System.currentTimeMillis()).apply();
                callback.success(result, newApi);
            } else {
                callback.invalidSubscription(result, newApi);
            }
        }
    }
}
