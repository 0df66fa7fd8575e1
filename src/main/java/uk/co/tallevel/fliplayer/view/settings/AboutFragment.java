/*
 * Builds the About screen by inflating its layout and painting the scroll view and inner container
 * with textPrimary while the title, body and two link labels take primaryColor and
 * PlayerApplication.dosisLight, an inverted scheme where the usual text colour becomes the
 * background. The two link labels get HTML anchors plus a LinkMovementMethod so a tap opens the
 * linked page.
 */
package uk.co.tallevel.fliplayer.view.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.view.common.GAFragment;

public class AboutFragment extends GAFragment
{

    /**
     * Built from the stored CLUB_CLUB_NAME preference with "Unknown" as fallback, so a club named
     * "Rovers" gives "Rovers - About".
     */
    @Override
    protected String getScreenName()
    {
        return preferences.getString("CLUB_CLUB_NAME", "Unknown") + " - About";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.fragment_about_scroll);

        LinearLayout linearView = (LinearLayout)rootView.findViewById(R.id.fragment_about_container);
        // Color.parseColor throws IllegalArgumentException when the stored colour string is not a
        // recognised format such as "#RRGGBB".
        linearView.setBackgroundColor(Color.parseColor(textPrimary));
        scrollView.setBackgroundColor(Color.parseColor(textPrimary));

        TextView title = (TextView)rootView.findViewById(R.id.about_title);
        title.setTextColor(Color.parseColor(primaryColor));
        title.setTypeface(PlayerApplication.dosisLight);

        TextView mainText = (TextView)rootView.findViewById(R.id.fragment_about_main);
        mainText.setTextColor(Color.parseColor(primaryColor));
        mainText.setTypeface(PlayerApplication.dosisLight);

        TextView tAndC = (TextView)rootView.findViewById(R.id.fragment_about_tc_text);
        // Html.fromHtml turns the anchor into a clickable span, but taps only reach it once the
        // movement method below is set.
        tAndC.setText(Html.fromHtml("<a href='http://mobile.sportsapp.example/global/term-of-use.aspx'>Terms and Conditions</a>"));
        tAndC.setTextColor(Color.parseColor(primaryColor));
        tAndC.setTypeface(PlayerApplication.dosisLight);
        tAndC.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacy = (TextView)rootView.findViewById(R.id.fragment_about_privacy);
        privacy.setText(Html.fromHtml("<a href='http://mobile.sportsapp.example/global/privacy-policy.aspx'>Privacy Policy</a>"));
        privacy.setTextColor(Color.parseColor(primaryColor));
        privacy.setTypeface(PlayerApplication.dosisLight);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }
}
