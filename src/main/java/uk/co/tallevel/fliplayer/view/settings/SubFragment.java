/*
 * Shows the state of the player's subscription. onCreateView colours the labels from primaryColor
 * and textPrimary, and checkSubscription runs an AsyncCheckSubscription on each resume and on each
 * tap of the button. Valid and invalid results both go to processSub. When the newApi flag is set,
 * processSub shows description, expiry and auto-renew rows and fills them from the JSON; for the
 * older API it sets only Active or Invalid and hides those rows. Login, connection and
 * missing-account outcomes show a branded dialog instead.
 */
package uk.co.tallevel.fliplayer.view.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.mpp.AsyncCheckSubscription;
import uk.co.tallevel.fliplayer.view.common.BrandedDialog;
import uk.co.tallevel.fliplayer.view.common.GAFragment;

public class SubFragment extends GAFragment {
    /**
     * These labels are fields because processSub fills or hides them after the asynchronous check
     * returns, well after onCreateView.
     */
    TextView status;
    TextView description;
    TextView expires;
    TextView renew;
    TextView descTitle;
    TextView expiresTitle;
    TextView renewTitle;


    @Override
    protected String getScreenName() {
        return preferences.getString("CLUB_CLUB_NAME", "Unknown") + " - Subscription";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sub, container, false);

        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.fragment_sub_scroll);
        LinearLayout linearView = (LinearLayout)rootView.findViewById(R.id.fragment_sub_container);

        linearView.setBackgroundColor(Color.parseColor(textPrimary));
        scrollView.setBackgroundColor(Color.parseColor(textPrimary));

        TextView title = (TextView)rootView.findViewById(R.id.sub_title);
        title.setTextColor(Color.parseColor(primaryColor));
        title.setTypeface(PlayerApplication.dosisLight);

        View separator = rootView.findViewById(R.id.sub_seperator);
        separator.setBackgroundColor(Color.parseColor(primaryColor));

        TextView statusTitle = (TextView)rootView.findViewById(R.id.sub_status_title);
        statusTitle.setTextColor(Color.parseColor(primaryColor));
        statusTitle.setTypeface(PlayerApplication.dosisLight);

        status = (TextView)rootView.findViewById(R.id.sub_status);
        status.setTextColor(Color.parseColor(primaryColor));
        status.setTypeface(PlayerApplication.dosisLight);

        descTitle = (TextView)rootView.findViewById(R.id.sub_desc_title);
        descTitle.setTextColor(Color.parseColor(primaryColor));
        descTitle.setTypeface(PlayerApplication.dosisLight);

        description = (TextView)rootView.findViewById(R.id.sub_desc);
        description.setTextColor(Color.parseColor(primaryColor));
        description.setTypeface(PlayerApplication.dosisLight);

        expiresTitle = (TextView)rootView.findViewById(R.id.sub_exp_title);
        expiresTitle.setTextColor(Color.parseColor(primaryColor));
        expiresTitle.setTypeface(PlayerApplication.dosisLight);

        expires = (TextView)rootView.findViewById(R.id.sub_exp);
        expires.setTextColor(Color.parseColor(primaryColor));
        expires.setTypeface(PlayerApplication.dosisLight);

        renewTitle = (TextView)rootView.findViewById(R.id.sub_auto_title);
        renewTitle.setTextColor(Color.parseColor(primaryColor));
        renewTitle.setTypeface(PlayerApplication.dosisLight);

        renew = (TextView)rootView.findViewById(R.id.sub_auto);
        renew.setTextColor(Color.parseColor(primaryColor));
        renew.setTypeface(PlayerApplication.dosisLight);

        Button subBtn= (Button)rootView.findViewById(R.id.sub_btn);
        subBtn.setTypeface(PlayerApplication.dosisLight);
        subBtn.setTextColor(Color.parseColor(textPrimary));
        // The cast requires the button's background to be a GradientDrawable, such as a shape
        // drawable, whose fill setColor then changes to primaryColor. Any other drawable type
        // throws ClassCastException.
        GradientDrawable bg = (GradientDrawable) subBtn.getBackground();
        bg.setColor(Color.parseColor(primaryColor));

        subBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    checkSubscription();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checking on every resume refreshes the status whenever the user comes back to this
        // screen.
        checkSubscription();
    }

    public void checkSubscription() {
        // The context is captured now for the login and connection dialogs; cancelled() calls
        // getActivity() again when the callback fires.
        final Context context = getActivity();

        new AsyncCheckSubscription(context, PlayerApplication.getUUID(context), new AsyncCheckSubscription.Callback() {
            @Override
            public void success(String result , boolean newApi) {
                // success and invalidSubscription both hand the raw response and the API flag to
                // processSub, so the JSON decides what is shown, not which callback fired.
                processSub(result, newApi);
            }

            @Override
            public void invalidSubscription(String result , boolean newApi) {
                processSub(result, newApi);
            }

            @Override
            public void invalidLogin() {
                AlertDialog infoDialog = BrandedDialog.createSimpleBrandedDialog("Invalid Login", "Please check your login details", context);
                infoDialog.show();
            }

            @Override
            public void noInternet() {
                AlertDialog infoDialog = BrandedDialog.createSimpleBrandedDialog("Connection Error", "Sorry unable to verify subscription, please check your internet connection", context);
                infoDialog.show();
            }

            @Override
            public void cancelled() {
                BrandedDialog.createSimpleBrandedDialog("No Account", "Sorry, you have not yet linked your Player Account", getActivity()).show();
            }
        }).execute();
    }

    public void processSub(String result , boolean newApi) {
        //Check if new subscription setup
        if (newApi) {
            try {
                // The detail rows are made visible before parsing starts, so a failed parse leaves
                // them showing whatever text they held before.
                description.setVisibility(View.VISIBLE);
                expires.setVisibility(View.VISIBLE);
                renew.setVisibility(View.VISIBLE);
                descTitle.setVisibility(View.VISIBLE);
                expiresTitle.setVisibility(View.VISIBLE);
                renewTitle.setVisibility(View.VISIBLE);

                // Each ServiceInformation entry overwrites the same labels, and the loop stops at
                // the first entry whose status is "active" in any letter case. The screen
                // therefore shows the first active entry, or else the last entry.
                JSONArray serviceInformationArray = new JSONObject(result).getJSONArray("ServiceInformation");
                for (int i = 0; i < serviceInformationArray.length(); i++) {
                    JSONObject subInfo = serviceInformationArray.getJSONObject(i);

                    //SubTitle
                    description.setText(subInfo.getString("ServiceDescription"));
                    //ExpireDate
                    String cleanTime = subInfo.getString("ExpiryDateUTC").substring(subInfo.getString("ExpiryDateUTC").indexOf("(")+1,subInfo.getString("ExpiryDateUTC").length());
                    // The expiry is expected in a form like "/Date(1500000000000+0000)/". Taking
                    // the text after "(" and then before "+" leaves "1500000000000", which is read
                    // as milliseconds since the epoch. Without a "+", indexOf gives -1, substring
                    // throws, and the catch keeps the labels set so far.
                    cleanTime = cleanTime.substring(0,cleanTime.indexOf("+"));

                    Date date = new Date(Long.parseLong(cleanTime));
                    // Formats as day/month/year in the device's default time zone; the value above
                    // gives 14/07/2017 in UTC.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    String formattedDate = sdf.format(date);

                    expires.setText(formattedDate);
                    // A missing SubscriptionInformation, SubscriptionStatus or AutoRenew key
                    // throws JSONException, which ends the loop through the catch. AutoRenew shows
                    // ON only for the exact string "true".
                    JSONObject subscriptionInfo = subInfo.getJSONObject("SubscriptionInformation");

                    // Active / Inactive
                    String subStatus = subscriptionInfo.getString("SubscriptionStatus");
                    status.setText(subscriptionInfo.getString("SubscriptionStatus"));

                    //Auto Renew
                    if(subscriptionInfo.getString("AutoRenew").equals("true"))
                    {
                        renew.setText("ON");
                    }
                    else {
                        renew.setText("OFF");
                    }

                    if(subStatus.toLowerCase().equals("active"))
                        break;
                }
            } catch (Exception e) {

            }
        } else {
            try {

                // optString returns "" when Result is missing, so that case shows Invalid; only
                // "success", in any letter case, shows Active. Malformed JSON throws before status
                // is set, leaving its previous text.
                String res = new JSONObject(result).optString("Result");

                if (res.toLowerCase().equals("success")) {
                    status.setText("Active");
                } else {
                    status.setText("Invalid");
                }
            } catch (Exception e) {
            }
            // These lines follow the try, so the detail rows are hidden for the older API even
            // when parsing fails.
            description.setVisibility(View.GONE);
            expires.setVisibility(View.GONE);
            renew.setVisibility(View.GONE);
            descTitle.setVisibility(View.GONE);
            expiresTitle.setVisibility(View.GONE);
            renewTitle.setVisibility(View.GONE);

        }


    }
}
