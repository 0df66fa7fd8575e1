package uk.co.tallevel.fliplayer.mpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.net.RestfulHttpRequest;

/**
 * Logs in to the club's Player account service with the device id. A valid login stores the
 * returned token, which later Player calls send. The callback is called on the main thread.
 */
public class AsyncLogin extends AsyncTask<Void, Void, Integer> {

    public interface Callback {
        void validLogin(String result);

        void failure(String result);

        void noInternet(String result);
    }

    /**
     * The password is only sent in the request body; only the returned token is stored.
     */
    private final String email;
    private final String pass;
    private final String uuid;
    private final SharedPreferences preferences;
    private final Callback callback;
    private String result = "";

    public AsyncLogin(String email, String pass, Context context, String uuid, Callback callback) {
        this.email = email;
        this.pass = pass;
        this.uuid = uuid;
        this.preferences = context.getSharedPreferences(PlayerApplication.PREF_FILE, Context.MODE_PRIVATE);
        this.callback = callback;
    }

    /**
     * Returns the response code, or null when no answer was had.
     */
    @Override
    protected Integer doInBackground(Void... nothing) {
        RestfulHttpRequest request = new RestfulHttpRequest(preferences.getString(PlayerApplication.CLUB_PLAYER_URL, "") + "/api/login");
        try {
            JSONObject body = new JSONObject();
            body.put("EmailAddress", email);
            body.put("Password", pass);
            body.put("DeviceId", uuid);
            request.setRequestBody(body.toString());
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }
        request.addHeader("Content-Type", "application/json");
        if (!request.doPOST()) {
            // null makes onPostExecute report noInternet, with result still "".
            return null;
        }
        result = request.getResult();
        return request.getCode();
    }

    @Override
    protected void onPostExecute(Integer code) {
        if (code == null) {
            callback.noInternet(result);
        } else if (code == 200) {
            try {
                // A 200 answer without a "Token" string counts as a failure, and the previously
                // stored token is kept.
                String token = new JSONObject(result).getString("Token");
                // apply() updates the in-memory preferences at once, so the callback can start
                // calls that send the new token.
                preferences.edit().putString(PlayerApplication.PREF_MPP_TOKEN, token).apply();
                callback.validLogin(result);
            } catch (JSONException e) {
                Timber.e(e, e.getMessage());
                callback.failure(result);
            }
        } else {
            // 401 for wrong details; any other code is a failure too.
            callback.failure(result);
        }
    }
}
