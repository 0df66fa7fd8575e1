/*
 * Shows a club-coloured login form whose three buttons either run an AsyncLogin or open the club's
 * player site in a browser. Login sends the trimmed email, the password and the device UUID, and
 * the result comes back through one of three callbacks: success saves the email to
 * PREF_PLAYER_EMAIL, pops this fragment and shows a toast, while failure and lost connection each
 * show a branded dialog. The edit fields are set in onCreateView and read later by checkLogin and
 * its callbacks, so login only works once the view exists. Register, login success and login
 * failure are each sent to the tracker as a Player event labelled with the club name.
 */
package uk.co.tallevel.fliplayer.view.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.mpp.AsyncLogin;
import uk.co.tallevel.fliplayer.view.common.BrandedDialog;
import uk.co.tallevel.fliplayer.view.common.GAFragment;

public class PlayerSetupFragment extends GAFragment
{
    /**
     * Held as fields because checkLogin and its callbacks read them after onCreateView has
     * returned.
     */
    EditText emailEdit;
    EditText passEdit;

    Button loginButton;
    Button registerButton;
    Button resetButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_player_setup, container, false);

        // Same inverted scheme as elsewhere in settings: textPrimary fills the background and
        // primaryColor colours the text.
        ScrollView layout = (ScrollView)view.findViewById(R.id.fragment_player_setup);
        layout.setBackgroundColor(Color.parseColor(textPrimary));

        TextView title = (TextView)view.findViewById(R.id.fragment_player_setup_title);
        title.setText("Player Setup");
        title.setTypeface(PlayerApplication.dosisMedium);
        title.setTextColor(Color.parseColor(primaryColor));

        TextView desc = (TextView)view.findViewById(R.id.fragment_player_setup_desc);
        desc.setTypeface(PlayerApplication.dosisLight);
        desc.setTextColor(Color.parseColor(primaryColor));

        emailEdit = (EditText)view.findViewById(R.id.fragment_player_setup_email);
        emailEdit.setTextColor(Color.parseColor(primaryColor));
        emailEdit.setHintTextColor(Color.parseColor(primaryColor));
        emailEdit.setTypeface(PlayerApplication.dosisLight);

        passEdit = (EditText)view.findViewById(R.id.fragment_player_setup_pass);
        passEdit.setTextColor(Color.parseColor(primaryColor));
        passEdit.setHintTextColor(Color.parseColor(primaryColor));
        passEdit.setTypeface(PlayerApplication.dosisLight);

        loginButton = (Button)view.findViewById(R.id.fragment_player_setup_login);
        loginButton.setTypeface(PlayerApplication.dosisLight);
        loginButton.setTextColor(Color.parseColor(textPrimary));
        // The cast requires the layout to give each button a shape background; any other drawable
        // type throws ClassCastException here.
        GradientDrawable loginBackground = (GradientDrawable)loginButton.getBackground();
        loginBackground.setColor(Color.parseColor(primaryColor));

        registerButton = (Button)view.findViewById(R.id.fragment_player_setup_register);
        registerButton.setTypeface(PlayerApplication.dosisLight);
        registerButton.setTextColor(Color.parseColor(textPrimary));
        GradientDrawable registerBackground = (GradientDrawable)registerButton.getBackground();
        registerBackground.setColor(Color.parseColor(primaryColor));

        resetButton = (Button)view.findViewById(R.id.fragment_player_setup_forgot);
        resetButton.setTypeface(PlayerApplication.dosisLight);
        resetButton.setTextColor(Color.parseColor(textPrimary));
        GradientDrawable resetBackground = (GradientDrawable)resetButton.getBackground();
        resetBackground.setColor(Color.parseColor(primaryColor));

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkLogin();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the stored CLUB_PLAYER_URL, or the fallback when none is stored, in
                // whatever app handles ACTION_VIEW for that URI.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getString("CLUB_PLAYER_URL", "http://www.sportsapp.example/"))));
                tracker.send(new HitBuilders.EventBuilder().setCategory("Player").setAction("Register").setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown")).build());
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPasswordResetPage();
            }
        });

        return view;
    }

    private void openPasswordResetPage()
    {
        // Appends the path to the stored base, so a base of "club" gives "club/account/forgot"; a
        // base ending in a slash, like the fallback, yields a doubled slash before account.
        String url = preferences.getString("CLUB_PLAYER_URL", "http://www.sportsapp.example/");
        url = url + "/account/forgot";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getActivity().startActivity(i);
    }


    private void checkLogin()
    {
        // Captured once so the callbacks, which may run after the fragment detaches and
        // getActivity turns null, still have a context for their dialogs.
        final Context activityContext = getActivity();
        String uuid = PlayerApplication.getUUID(activityContext);

        // Writing the trimmed email back into the field means the user sees the value actually
        // sent; the password is sent untrimmed.
        emailEdit.setText(emailEdit.getText().toString().trim());

        AsyncLogin login = new AsyncLogin(emailEdit.getText().toString(), passEdit.getText().toString(), activityContext, uuid, new AsyncLogin.Callback()
        {
            @Override
            public void validLogin(String result)
            {


                // Saved before the isAdded check, so the email is kept even when the fragment has
                // already left the screen.
                preferences.edit().putString("PREF_PLAYER_EMAIL", emailEdit.getText().toString().trim()).apply();
                // Once detached, getActivity returns null, so the navigation, toast and tracking
                // below are skipped.
                if (!isAdded()) return;
                // Removes this setup screen from the back stack, returning to whatever screen
                // opened it.
                getActivity().getSupportFragmentManager().popBackStack();
                Toast.makeText(getActivity(), "Successfully logged in!", Toast.LENGTH_LONG).show();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Player").setAction("Login Success").setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown")).build());
            }

            @Override
            public void failure(String result)
            {
                // Guards against showing a dialog or tracking after the fragment is gone.
                if (!isAdded()) return;
                tracker.send(new HitBuilders.EventBuilder().setCategory("Player").setAction("Login Failure").setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown")).build());
                AlertDialog infoDialog = BrandedDialog.createSimpleBrandedDialog("Invalid Details", "Sorry your email address or password was incorrect.", activityContext);
                infoDialog.show();
            }

            @Override
            public void noInternet(String result)
            {
                // Uses the captured context, since no isAdded check runs on this path.
                AlertDialog infoDialog = BrandedDialog.createSimpleBrandedDialog("Connection Error", "Sorry unable to verify subscription, please check your internet connection", activityContext);
                infoDialog.show();
            }
        }
        );
        // Starts the background login and returns at once; the outcome arrives later through one
        // of the callbacks above.
        login.execute();
    }

    /**
     * Opens the same reset page as the forgot button and adds a toast telling the user to reset on
     * the website.
     */
    private void resetPassword()
    {
        openPasswordResetPage();
        Toast.makeText(getActivity(), "Please reset your password using the Website ", Toast.LENGTH_LONG).show();

    }

    /**
     * Uses the same CLUB_CLUB_NAME fallback as the tracking labels, giving for example "Unknown -
     * Player Setup" when no club is stored.
     */
    @Override
    protected String getScreenName()
    {
        return preferences.getString("CLUB_CLUB_NAME", "Unknown") + " - Player Setup";
    }
}
