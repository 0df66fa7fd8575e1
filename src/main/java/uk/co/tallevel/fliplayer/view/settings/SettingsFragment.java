/*
 * Builds the settings screen, colours its rows from the inherited primaryColor and textPrimary
 * strings, and wires each row to an action: opening the club's own app listing, changing club, the
 * about and subscription screens, linking or removing the player account, sign-up, and a feedback
 * email. Account state is held only in the PREF_PLAYER_EMAIL preference. flipView reads it on
 * every resume and after a removal, then swaps the account row between link and remove and shows
 * either the sign-up row or the subscription row. A banner ad loads when the view is created, is
 * hidden when a load fails, is retried through the handler after network errors, and follows the
 * fragment's pause, resume and destroy calls. Most user actions also send an analytics event
 * labelled with the stored club name.
 */
package uk.co.tallevel.fliplayer.view.settings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;

import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.db.PlayerContentProvider;
import uk.co.tallevel.fliplayer.service.ClubAppService;
import uk.co.tallevel.fliplayer.service.LiveCommentaryPlayer;
import uk.co.tallevel.fliplayer.util.Utils;
import uk.co.tallevel.fliplayer.view.clublist.SelectClubActivity;
import uk.co.tallevel.fliplayer.view.common.BrandedDialog;
import uk.co.tallevel.fliplayer.view.common.GAFragment;

public class SettingsFragment extends GAFragment {
    private PublisherAdView mAdView;
    private Handler handler;
    /**
     * Reloads the banner with a fresh request. onAdFailedToLoad posts this one second after each
     * network failure, so a device that stays offline keeps retrying about once a second until
     * onDestroy clears the handler.
     */
    private Runnable adRetry = new Runnable() {
        @Override
        public void run() {
            try {
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } catch (Exception e) { }
        }
    };

    /**
     * These four views are kept as fields because flipView changes them after onCreateView has
     * returned. Calling flipView before the view exists would dereference null.
     */
    private TextView accountText;
    private ImageView linkRemove;
    private LinearLayout signUpLayout;
    private LinearLayout subLayout;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, which runs on the main thread, so adRetry later runs on that thread
        // where it may touch mAdView.
        handler  = new Handler();

        // Built once and reused by the change-club confirmation, which starts SelectClubActivity
        // after the stored club has been wiped.
        intent = new Intent(getActivity(), SelectClubActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Color.parseColor throws IllegalArgumentException for an unparseable string, so
        // textPrimary and primaryColor must hold valid colour strings such as "#1A2B3C" before the
        // view is built.
        rootView.setBackgroundColor(Color.parseColor(textPrimary));

        final String clubAppPackageName = preferences.getString("CLUB_ANDROID_LINK", "");
        // The club-app row appears only when ClubAppService approves the package stored under
        // CLUB_ANDROID_LINK. Otherwise it is set to GONE so it takes no space.
        if (ClubAppService.shouldShowClubAppPrompt(clubAppPackageName, getContext())) {
            TextView officialTitle = (TextView) rootView.findViewById(R.id.settings_official_title);
            officialTitle.setTypeface(PlayerApplication.dosisMedium);
            officialTitle.setTextColor(Color.parseColor(primaryColor));
            officialTitle.setText("The Official " + preferences.getString("CLUB_CLUB_NAME", "") + " App");

            TextView officialSubtitle = (TextView) rootView.findViewById(R.id.settings_official_subtitle);
            officialSubtitle.setTypeface(PlayerApplication.dosisMedium);
            officialSubtitle.setTextColor(Color.parseColor(primaryColor));

            //Set Linked Clubs Icon
            ImageView officialIcon = (ImageView) rootView.findViewById(R.id.settings_official_icon);
            // The icon is the drawable whose resource name is the stored CLUB_OPTA_ID.
            // getIdentifier returns 0 when no drawable has that name, and then the launcher icon
            // is kept.
            String selectedOptaId = preferences.getString("CLUB_OPTA_ID", "0");
            int imgIndex = getResources().getIdentifier(selectedOptaId, "drawable", getActivity().getPackageName());
            Drawable iconDrawable = getResources().getDrawable(R.drawable.ic_launcher);
            if (imgIndex != 0) {
                iconDrawable = getResources().getDrawable(imgIndex);
            }
            officialIcon.setImageDrawable(iconDrawable);

            final View settings = rootView.findViewById(R.id.settings_official);
            settings.setVisibility(View.VISIBLE);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The package name is substituted into the play_store_url format string, so a
                    // tap opens the store listing for that package.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.play_store_url, clubAppPackageName)));
                    getActivity().startActivity(i);
                }
            });
        } else {
            LinearLayout settings = (LinearLayout) rootView.findViewById(R.id.settings_official);
            settings.setVisibility(View.GONE);
        }

        TextView chooseButton = (TextView) rootView.findViewById(R.id.settings_choose);
        chooseButton.setTextColor(Color.parseColor(primaryColor));
        chooseButton.setTypeface(PlayerApplication.dosisMedium);

        LinearLayout chooseLayout = (LinearLayout) rootView.findViewById(R.id.settings_choose_layout);
        chooseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrandedDialog.createBrandedSelectDialog("Warning", getString(R.string.fragment_settings_change_club_confirm), getActivity(), "CONFIRM", new BrandedDialog.AlertClick() {
                    @Override
                    public void onClick(View v) {
                        // The order matters: the stored club is wiped before SelectClubActivity
                        // starts, and this activity is finished so Back cannot return to a screen
                        // built from the removed club.
                        removeClubSelection();
                        startActivity(intent);
                        getActivity().finish();
                    }
                }).show();
            }
        });

        int id;
        // Views are looked up by built-up resource names, so the layout must define
        // settings_section0-1, settings_icon0-5 and settings_seperator0-2. If one is missing, its
        // id is 0, findViewById returns null and the next call throws NullPointerException.
        for (int i = 0; i < 2; i++) {
            id = getResources().getIdentifier("settings_section" + i, "id", getActivity().getPackageName());
            TextView view = (TextView) rootView.findViewById(id);
            view.setTextColor(Color.parseColor(primaryColor));
            view.setTypeface(PlayerApplication.dosisMedium);
        }

        for (int i = 0; i < 6; i++) {
            id = getResources().getIdentifier("settings_icon" + i, "id", getActivity().getPackageName());
            ImageView view = (ImageView) rootView.findViewById(id);
            // The same colour is passed as both multiply and add, which tints each icon. A black
            // pixel gives 0 × c + c, so it becomes exactly primaryColor; lighter pixels are pushed
            // past it towards white.
            ColorFilter filter = new LightingColorFilter(Color.parseColor(primaryColor), Color.parseColor(primaryColor));
            view.setColorFilter(filter);
        }

        for (int i = 0; i < 3; i++) {
            id = getResources().getIdentifier("settings_seperator" + i, "id", getActivity().getPackageName());
            View view = rootView.findViewById(id);
            view.setBackgroundColor(Color.parseColor(primaryColor));
        }

        TextView aboutText = (TextView) rootView.findViewById(R.id.settings_about);
        aboutText.setTextColor(Color.parseColor(primaryColor));
        aboutText.setTypeface(PlayerApplication.dosisMedium);

        LinearLayout aboutLayout = (LinearLayout) rootView.findViewById(R.id.settings_about_layout);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAboutPage();
            }
        });

        TextView feedbackText = (TextView) rootView.findViewById(R.id.settings_feedback);
        feedbackText.setTextColor(Color.parseColor(primaryColor));
        feedbackText.setTypeface(PlayerApplication.dosisMedium);

        LinearLayout feedbackLayout = (LinearLayout) rootView.findViewById(R.id.settings_feedback_layout);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        accountText = (TextView) rootView.findViewById(R.id.settings_account);
        accountText.setTextColor(Color.parseColor(primaryColor));
        accountText.setTypeface(PlayerApplication.dosisMedium);

        LinearLayout accountLayout = (LinearLayout) rootView.findViewById(R.id.settings_account_layout);
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccount();
            }
        });

        TextView signUpText = (TextView) rootView.findViewById(R.id.settings_sign_up_btn);
        signUpText.setTextColor(Color.parseColor(primaryColor));
        signUpText.setTypeface(PlayerApplication.dosisMedium);

        signUpLayout = (LinearLayout) rootView.findViewById(R.id.settings_sign_up);
        signUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The address opened is the PREF_PLAYER_EMAIL value if one is stored, else
                // CLUB_PLAYER_URL, else the fixed default. flipView shows this row only while the
                // email is missing or empty.
                String url = preferences.getString("PREF_PLAYER_EMAIL", preferences.getString("CLUB_PLAYER_URL", "http://www.league.example/"));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(i);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Player")
                        .setAction("Register")
                        .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown"))
                        .build());
            }
        });

        TextView subText = (TextView) rootView.findViewById(R.id.settings_subscription_btn);
        subText.setTextColor(Color.parseColor(primaryColor));
        subText.setTypeface(PlayerApplication.dosisMedium);

        subLayout = (LinearLayout) rootView.findViewById(R.id.settings_subscription);
        subLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSubPage();
            }
        });
        // settings_icon0 is also tinted in the loop above. flipView later swaps its image, and the
        // colour filter on the ImageView stays applied to the new image.
        linkRemove = (ImageView) rootView.findViewById(R.id.settings_icon0);

        mAdView = (PublisherAdView) rootView.findViewById(R.id.setting_adView);

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        // The banner's visibility follows the last load result: hidden on failure, shown on
        // success. Only ERROR_CODE_NETWORK_ERROR schedules adRetry; after any other error the
        // banner stays hidden.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                //Hide adView
                mAdView.setVisibility(View.GONE);

                if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    handler.postDelayed(adRetry, 1000);
                }
            }

            @Override
            public void onAdLoaded() {
                //Show adView
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);

        return rootView;
    }

    /**
     * Each launch helper logs an Account event and then asks the hosting activity to switch
     * screens. This fragment must therefore be hosted by PlayerActivity, or the cast throws
     * ClassCastException.
     */
    private void launchAboutPage() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("About")
                .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown"))
                .build());

        ((PlayerActivity) getActivity()).switchToAbout();
    }

    private void launchSubPage() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("My Subscription")
                .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown"))
                .build());

        ((PlayerActivity) getActivity()).switchToSub();
    }

    private void launchPlayerSetup() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Player Setup")
                .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown"))
                .build());

        ((PlayerActivity) getActivity()).switchToPlayerSetup();
    }

    /**
     * An empty or missing email means no account is linked, so the row starts player setup.
     * Otherwise the user must confirm before the stored email and password are removed.
     */
    private void checkAccount() {
        if (preferences.getString("PREF_PLAYER_EMAIL", "").isEmpty()) {
            launchPlayerSetup();
        } else {
            BrandedDialog.createBrandedSelectDialog("Warning", "Are you sure you want to remove your Player account?", getActivity(), "Remove", new BrandedDialog.AlertClick() {
                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Account")
                            .setAction("Player Removed")
                            .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown"))
                            .build());
                    preferences.edit()
                            .remove("PREF_PLAYER_EMAIL")
                            .remove("PREF_PLAYER_PASS")
                            .apply();
                    Toast.makeText(getActivity(), "Removed Account", Toast.LENGTH_LONG).show();
                    // Refreshes the rows straight away, because closing the dialog does not
                    // trigger this fragment's onResume.
                    flipView();
                }
            }).show();
        }
    }

    private void removeClubSelection() {
        // The club name for the event label is read here, before the preferences are cleared
        // below. Read afterwards, it would fall back to "Unknown".
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("Remove Club")
                .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown"))
                .build());
        // clear() removes every entry in these preferences, including the player email, password
        // and UUID. Only FIRST_RUN is written back, as "true".
        preferences.edit().clear().putString("FIRST_RUN", "true").apply();

        // Deletes through the provider's videoHighlights path with an empty selection string.
        // Which rows are removed is decided by PlayerContentProvider.
        getActivity().getContentResolver().delete(PlayerContentProvider.CONTENT_URI.buildUpon().appendPath("videoHighlights").build(), "", null);

        // Stops the LiveCommentaryPlayer service so it does not keep running after the club
        // selection has been wiped.
        Intent service = new Intent(getActivity(), LiveCommentaryPlayer.class);
        getActivity().stopService(service);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            mAdView.resume();
        } catch (Exception e) { }
        // Re-reads the email each time the fragment resumes, so an account linked in player setup
        // shows as REMOVE when the user comes back.
        flipView();
    }

    @Override
    public void onPause() {
        try {
            mAdView.pause();
        } catch (Exception e) { }
        handler.removeCallbacksAndMessages(adRetry);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message on this handler, including any
        // queued adRetry, before the ad view is destroyed.
        handler.removeCallbacksAndMessages(null);
        try {
            mAdView.destroy();
        } catch (Exception e) { }

        super.onDestroy();
    }

    /**
     * There are two states. With no email, the row reads LINK ACCOUNT with a plus icon and the
     * sign-up row shows. With a stored email, it reads REMOVE with a remove icon and the
     * subscription row shows.
     */
    private void flipView() {
        if (preferences.getString("PREF_PLAYER_EMAIL", "").isEmpty()) {
            accountText.setText("LINK ACCOUNT");
            linkRemove.setImageResource(R.drawable.ic_plus_circle_outline_black_24dp);
            signUpLayout.setVisibility(View.VISIBLE);
            subLayout.setVisibility(View.GONE);
        } else {
            accountText.setText("REMOVE");
            linkRemove.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
            signUpLayout.setVisibility(View.GONE);
            subLayout.setVisibility(View.VISIBLE);
        }
    }

    private void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
        emailIntent.putExtra(Intent.EXTRA_CC, new String[] { "feedback@company.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback / Support - Android - Player App");
        // The block between the dashed lines gives support the device UUID, app name and version,
        // club, and Android release, manufacturer and model. A missing UUID prints UNKNOWN and a
        // missing club prints Unknown.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please do not modify these lines below\n\n----------------------------\n" +
                "UUID: " + preferences.getString("PREF_UUID", "UNKNOWN") + "\n" +
                "App: " + Utils.getApplicationName(getActivity()) + "\n" +
                "Version: " + Utils.getApplicationVersion(getActivity()) + "\n" +
                "Club: " + preferences.getString("CLUB_CLUB_NAME", "Unknown") + "\n" +
                "Android: " + Build.VERSION.RELEASE + " - " + Build.MANUFACTURER + " - " + Build.MODEL + "\n" +
                "----------------------------\n");
        // createChooser shows the app picker on every send, even if the user has set a default
        // mail app.
        getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    protected String getScreenName() {
        // For a club stored as "Example FC" the screen name is "Example FC - Settings"; with no
        // stored club it is "Unknown - Settings".
        return preferences.getString("CLUB_CLUB_NAME", "Unknown") + " - Settings";
    }
}
