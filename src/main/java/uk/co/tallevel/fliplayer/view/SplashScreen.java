/*
 * Shows the splash layout and then opens club selection on first run, or the player otherwise. It
 * jumps straight to the player when that is already running. It forwards the launch intent's
 * extras and waits two seconds before switching, and the wait is cancelled if the splash is
 * destroyed first.
 */
package uk.co.tallevel.fliplayer.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.util.Utils;
import uk.co.tallevel.fliplayer.view.clublist.SelectClubActivity;

public class SplashScreen extends Activity
{
	private static int SPLASH_TIME_OUT = 2000;
	Intent intent;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		SharedPreferences preferences = getSharedPreferences("fliPlayer.pref", Context.MODE_PRIVATE);
		// A missing key counts as a first run.
		String firstRun = preferences.getString("FIRST_RUN", "true");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			// At 0.8 the red 0xE5 (229) becomes 183, green 23 becomes 18, and blue 31 becomes 24.
			window.setStatusBarColor(
					Utils.darker(Color.parseColor("#E5171F"), 0.8f));
		}
		if (firstRun.equals("true"))
		{
			intent = new Intent(this, SelectClubActivity.class);
		}
		else
		{
			intent = new Intent(this, PlayerActivity.class);
			// The splash delay is skipped when the player is already running.
			if (PlayerActivity.RUNNING)
			{
				startActivity(intent);
				finish();
				return;
			}
		}

		if(getIntent()!=null)
			intent.putExtras(getIntent());
		handler.postDelayed(new Runnable()
		{
			/*
			 * Showing splash screen with a timer.
			 */

			@Override
			public void run()
			{
				startActivity(intent);
				finish();
			}
		}, SPLASH_TIME_OUT);

	}

	@Override
	protected void onDestroy()
	{
		// Leaving the splash before the delay ends cancels the next screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
