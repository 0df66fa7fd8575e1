/*
 * Static helpers for the app's UI and setup. They turn a timestamp into relative "N Units Ago"
 * text and seconds into minutes and seconds. They scale an icon to the screen density bucket, read
 * the app name and version code from the PackageManager, darken a colour, and load the clubs.json
 * asset as a string.
 */
package uk.co.tallevel.fliplayer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class Utils
{
	public static String videoHumanFriendlyDate(long timeStamp)
	{
		String timeAgo;

		// A timestamp in the future gives a negative duration, which falls into the seconds
		// branch.
		long duration = System.currentTimeMillis() - timeStamp;

		long second = 1000L;
		long minute = second * 60L;
		long hour = minute * 60L;
		long day = hour * 24L;
		long week = day * 7L;
		// A month here is four weeks (28 days) and a year is twelve of those (336 days), so 30
		// days reads "1 Month Ago" and 340 days reads "More Than A Year Ago".
		long month = week * 4L;
		long year = month * 12L;

		if (duration < minute)
		{
			// The long division already truncates, so 59,999 ms gives 59 and the next branch
			// starts at exactly one minute.
			int n = (int) Math.floor(duration / second);
			timeAgo = n + " Second" + (n == 1 ? "" : "s") + " Ago";
		}
		else if (duration < hour)
		{
			int n = (int) Math.floor(duration / minute);
			timeAgo = n + " Minute" + (n == 1 ? "" : "s") + " Ago";
		}
		else if (duration < day)
		{
			int n = (int) Math.floor(duration / hour);
			timeAgo = n + " Hour" + (n == 1 ? "" : "s") + "  Ago";
		}
		else if (duration < week)
		{
			int n = (int) Math.floor(duration / day);
			timeAgo = n + " Day" + (n == 1 ? "" : "s") + "  Ago";
		}
		else if (duration < month)
		{
			int n = (int) Math.floor(duration / week);
			timeAgo = n + " Week" + (n == 1 ? "" : "s") + " Ago";
		}
		else if (duration < year)
		{
			int n = (int) Math.floor(duration / month);
			timeAgo = n + " Month" + (n == 1 ? "" : "s") + " Ago";
		}
		else
		{
			timeAgo = "More Than A Year Ago";
		}

		return timeAgo;
	}

	public static String videoHumanFriendlyLength(long videoSeconds)
	{
		// Minutes are not folded into hours: 125 gives "2 min 5 sec" and 3700 gives "61 min 40
		// sec".
		long mins = videoSeconds / 60;
		videoSeconds = videoSeconds - mins * 60;
		return mins + " min " + videoSeconds + " sec";
	}

	public static int[] getIconSize(Context context, int height, int width)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int density = metrics.densityDpi;

		// The height takes the density bucket's size and the width follows this ratio, so a source
		// 800 high and 400 wide at medium density yields a height of 48 and a width of 24.
		double ratio = (double) height / (double) width;

		int iconHeight;
		int iconWidth;

		// Each check uses <=, so a density between two buckets takes the larger bucket, and
		// anything above XXHIGH gets 192.
		if (density <= DisplayMetrics.DENSITY_LOW)
		{
			iconHeight = 32;
			iconWidth = (int) (32 / ratio);
		}
		else if (density <= DisplayMetrics.DENSITY_MEDIUM)
		{
			iconHeight = 48;
			iconWidth = (int) (48 / ratio);
		}
		else if (density <= DisplayMetrics.DENSITY_HIGH)
		{
			iconHeight = 72;
			iconWidth = (int) (72 / ratio);
		}
		else if (density <= DisplayMetrics.DENSITY_XHIGH)
		{
			iconHeight = 96;
			iconWidth = (int) (96 / ratio);
		}
		else if (density <= DisplayMetrics.DENSITY_XXHIGH)
		{
			iconHeight = 144;
			iconWidth = (int) (144 / ratio);
		}
		else
		{
			iconHeight = 192;
			iconWidth = (int) (192 / ratio);
		}
		// The array holds the height first, then the width.
		return new int[]{iconHeight, iconWidth};
	}

	public static String getApplicationName(Context context)
	{
		String appName = "";
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		PackageInfo packageInfo;
		try
		{
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

			// Keeps the segment after the last dot and capitalises its first letter, so
			// "a.b.player" becomes "Player". A name with no dot is used whole, and any failure
			// leaves the empty result.
			String packageName = packageInfo.applicationInfo.packageName.substring(packageInfo.applicationInfo.packageName.lastIndexOf('.') + 1);
			appName = Character.toUpperCase(packageName.charAt(0)) + packageName.substring(1);
		}
		catch (Exception e)
		{
			Timber.e(e, "error getting package info");
		}
		return appName;
	}

	public static int getApplicationVersion(Context context)
	{
		// Stays -1 when the package lookup throws.
		int appVersion = -1;
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		PackageInfo packageInfo;
		try
		{
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionCode;
		}
		catch (Exception e)
		{
			Timber.e(e, "error reading package");
		}
		return appVersion;
	}

	public static int darker(final int color, final float factor)
	{
		// Alpha is kept and each channel is scaled and truncated, so red 200 with factor 0.8
		// becomes 160. Negative results are clamped to 0.
		return Color.argb(Color.alpha(color), Math.max((int) (Color.red(color) * factor), 0), Math.max((int) (Color.green(color) * factor), 0),
		                  Math.max((int) (Color.blue(color) * factor), 0));
	}

	public static String loadJSONFromAsset(Context ctx)
	{
		String json = null;
		try
		{
			InputStream is = ctx.getAssets().open("clubs.json");
			// available() sets the buffer size, and the bytes from a single read are decoded as
			// UTF-8. Any IOException returns null.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		return json;
	}
}
