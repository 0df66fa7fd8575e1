/*
 * Hosts the app's four main pages in a ViewPager built in code rather than inflated. The pages are
 * video news, video highlights, audio and settings. The two video URLs come from the inherited
 * preferences when the view is created and are passed into the page fragments. A PagerTabStrip
 * coloured from the inherited primaryColor and textPrimary strings is rebuilt on each orientation
 * change. Each tab title is an icon image span tinted to the text colour, followed by the
 * upper-cased section name.
 */
package uk.co.tallevel.fliplayer.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.view.audio.AudioFragment;
import uk.co.tallevel.fliplayer.view.common.GAFragment;
import uk.co.tallevel.fliplayer.view.settings.SettingsFragment;
import uk.co.tallevel.fliplayer.view.video.VideoHighlightsFragment;

public class MainFragment extends GAFragment
{
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private String                videoNews;
	private ViewPager             viewPager;
	private String                highlights;
	private PagerTabStrip         indicator;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Missing keys give an empty string, which is passed to the page as is.
		videoNews = preferences.getString("CLUB_VIDEO_NEWS_URL", "");
		highlights = preferences.getString("CLUB_VIDEO_HIGHLIGHTS_URL", "");

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		viewPager = new ViewPager(getActivity());
		viewPager.setLayoutParams(params);
		// FragmentPagerAdapter tags and restores its page fragments by the container's id, so the
		// pager needs one.
		viewPager.setId(R.id.fragment_view_pager);

		initPagerTabStrip(getResources().getConfiguration().orientation);
		// Set up the ViewPager with the sections adapter.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(mSectionsPagerAdapter);

		return viewPager;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilding the strip applies the portrait-only height and padding to match the new
		// orientation.
		initPagerTabStrip(newConfig.orientation);
	}

	private void initPagerTabStrip(int orientation)
	{
		// The previous strip is detached first so that repeated rebuilds never stack two strips in
		// the pager.
		viewPager.removeView(indicator);
		indicator = new PagerTabStrip(getActivity());
		indicator.setDrawFullUnderline(false);
		indicator.setBackgroundColor(Color.parseColor(primaryColor));
		indicator.setTabIndicatorColor(Color.parseColor(textPrimary));
		int height = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
		// PagerTitleStrip creates its three title TextViews when constructed, so they can be
		// styled here before the strip is attached. Index 1 is the centre title.
		for (int i = 0; i < indicator.getChildCount(); i++)
		{
			View nextChild = indicator.getChildAt(i);
			if (nextChild instanceof TextView)
			{
				TextView textViewToConvert = (TextView) nextChild;
				textViewToConvert.setTextColor(Color.parseColor(textPrimary));
				textViewToConvert.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

				if (orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					// Portrait titles are two-thirds of the action bar height, for example 168 px
					// becomes 112 px. The centre title gets 10 px of top padding and the side
					// titles 20. Landscape keeps the strip's default sizing.
					textViewToConvert.setHeight(height * 2 / 3);
					if (i == 1) textViewToConvert.setPadding(0, 10, 0, 0);
					else textViewToConvert.setPadding(0, 20, 0, 0);
				}
				textViewToConvert.setTypeface(PlayerApplication.dosisLight);
			}
		}
		//Add the PagerIndicator to the ViewPager
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.TOP;
		// Added at the top as a decor view, with the width filled and the height set by its
		// content.
		viewPager.addView(indicator, params);
	}

	@Override
	protected String getScreenName()
	{
		// Reported as, for example, "<club> - Player App", with "Unknown" when no club name is
		// stored.
		return preferences.getString("CLUB_CLUB_NAME", "Unknown") + " - Player App";
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// getItem is called to instantiate the fragment for the given page.
			Fragment frag = null;
			// Only positions 0 to 3 are requested, because getCount returns 4, and any other
			// position yields null.
			switch (position)
			{
				case 0:
					frag = VideoHighlightsFragment.newInstance(videoNews);
					break;
				case 1:
					frag = VideoHighlightsFragment.newInstance(highlights);
					break;
				case 2:
					frag = AudioFragment.newInstance();
					break;
				case 3:
					frag = SettingsFragment.newInstance();
					break;
			}
			return frag;
		}

		@Override
		public int getCount()
		{
			// Show 4 total pages.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			Locale l = Locale.getDefault();
			SpannableStringBuilder sb;
			switch (position)
			{
				case 0:
					// Titles are upper-cased with the device's default locale.
					sb = getSpan(R.drawable.ic_play_outline_black_48dp, getString(R.string.title_section1).toUpperCase(l));
					return sb;
				case 1:
					sb = getSpan(R.drawable.ic_camera_roll_black_48dp, getString(R.string.title_section2).toUpperCase(l));
					return sb;
				case 2:
					sb = getSpan(R.drawable.ic_mic_none_black_48dp, getString(R.string.title_section3).toUpperCase(l));
					return sb;
				case 3:
					sb = getSpan(R.drawable.ic_settings_black_48dp, getString(R.string.title_section4).toUpperCase(l));
					return sb;
			}
			return null;
		}

		private SpannableStringBuilder getSpan(int drawable, String text)
		{
			// The first of the three spaces is replaced by the icon span, and the other two leave
			// a gap before the text.
			SpannableStringBuilder sb = new SpannableStringBuilder("   " + text); // space added before text for convenience
			Drawable myDrawable = getActivity().getResources().getDrawable(drawable);
			// The icon is drawn at half its intrinsic size, so a 96 px drawable shows at 48 px.
			myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth() / 2, myDrawable.getIntrinsicHeight() / 2);
			// The filter multiplies each channel by textPrimary and then adds textPrimary, so the
			// black icon (all channels 0) comes out exactly in the text colour.
			ColorFilter filter = new LightingColorFilter(Color.parseColor(textPrimary), Color.parseColor(textPrimary));
			myDrawable.setColorFilter(filter);
			ImageSpan span = new ImageSpan(myDrawable, DynamicDrawableSpan.ALIGN_BOTTOM);
			// The span covers only character 0, so text typed next to it does not extend the
			// image.
			sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return sb;
		}
	}
}
