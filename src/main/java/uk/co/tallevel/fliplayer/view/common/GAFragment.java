/*
 * Base fragment that loads the selected club's colours and ids from fliPlayer.pref when created.
 * It reports a screen view to the app-wide analytics tracker on every resume, under the name each
 * subclass returns from getScreenName.
 */
package uk.co.tallevel.fliplayer.view.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import uk.co.tallevel.fliplayer.PlayerApplication;

public abstract class GAFragment extends Fragment {

    protected Tracker tracker;
    protected SharedPreferences preferences;
    protected String primaryColor;
    protected String secondaryColor;
    protected String textPrimary;
    protected String clubId;
    protected Intent intent;
    protected String fliId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = this.getActivity().getSharedPreferences("fliPlayer.pref", Context.MODE_PRIVATE);
        primaryColor = preferences.getString("CLUB_PRIMARY_COLOUR", "#000000");
        secondaryColor = preferences.getString("CLUB_SECONDARY_COLOUR", "#000000");
        textPrimary = preferences.getString("CLUB_TEXT_PRIMARY", "#ffffff");
        // With no club saved, fliId falls back to "-1", and clubId, which is filled from the
        // stream id, falls back to an empty string.
        fliId = preferences.getString("CLUB_FLI_ID", "-1");
        clubId = preferences.getString("CLUB_STREAM_ID", "");
        tracker = ((PlayerApplication) getActivity().getApplication()).getTracker();
        // The tracker is shared, so onResume sets this screen's name again before its hit. After
        // onDetach nulls the tracker, onResume requires a fresh onCreate first, or it would throw a
        // null pointer exception.
        tracker.setScreenName(getScreenName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tracker = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName(getScreenName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Called from onCreate and onResume, so it must not rely on state that a subclass sets up
     * later, such as in onCreateView.
     */
    protected abstract String getScreenName();

}
