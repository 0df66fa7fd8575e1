/*
 * Binds rows of a video highlights cursor into a fixed row layout with title, date, length and a
 * thumbnail image. Colours come from shared preferences and are read again on every bind, so each
 * row follows the current stored club colours. The thumbnail is fetched with Picasso from a
 * smaller-size variant of the stored image URL, showing a club drawable, or the launcher icon,
 * until it arrives.
 */
package uk.co.tallevel.fliplayer.view.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;

public class VideoHighlightsCursorAdapter extends ResourceCursorAdapter {
	
	/**
	 * Hex colour strings filled by loadPreferences before each bind and parsed with
	 * Color.parseColor; they are meaningless until the first bindView call.
	 */
	String primaryColor;
	String textPrimary;
	
	private LayoutInflater inflater;
	
	public VideoHighlightsCursorAdapter(Context context, int layout, Cursor c,	int flags) {
		super(context, layout, c, flags);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The layout id given to the constructor only reaches the superclass; new rows are always
		// inflated from this row layout, with no parent attached.
		return inflater.inflate(R.layout.fragment_videohighlights_list_row, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Read on every bind so recycled rows pick up colour changes without a new adapter; the
		// defaults are black background and white text.
		loadPreferences(context);
		
		RelativeLayout textLayout = (RelativeLayout) view.findViewById(R.id.fragment_videohighlights_list_row_text_layout);
		textLayout.setBackgroundColor(Color.parseColor(primaryColor));
		
		TextView rowTitle = (TextView) view.findViewById(R.id.fragment_videohighlights_list_row_title);
		// The cursor must carry "title", "created", "length" and "image" columns; getColumnIndex
		// gives -1 for a missing one, which makes the get call fail.
		rowTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
		rowTitle.setTextColor(Color.parseColor(textPrimary));
		rowTitle.setTypeface(PlayerApplication.dosisLight);
		
		TextView rowDate = (TextView) view.findViewById(R.id.fragment_videohighlights_list_row_date);
		rowDate.setText(VideoHighlight.getDateString(cursor.getLong(cursor.getColumnIndex("created"))));
		rowDate.setTextColor(Color.parseColor(textPrimary));
		rowDate.setTypeface(PlayerApplication.dosisLight);

		TextView rowLength = (TextView) view.findViewById(R.id.fragment_videohighlights_list_row_length);
		rowLength.setText(VideoHighlight.getLengthInMin(cursor.getLong(cursor.getColumnIndex("length"))));
		rowLength.setTextColor(Color.parseColor(textPrimary));
		rowLength.setTypeface(PlayerApplication.dosisLight);

		ImageView icon = (ImageView) view.findViewById(R.id.fragment_videohighlights_list_row_image);
		// Every "/1024" in the URL is replaced, so a path such as ".../1024/pic.jpg" becomes
		// ".../320/pic.jpg"; a URL without that segment is loaded unchanged.
		String smallerImageUrl = cursor.getString(cursor.getColumnIndex("image")).replace("/1024", "/320");
		// fit() waits until the ImageView is measured and scales the image to it, centerCrop fills
		// it, and noFade shows the result without an animation.
		Picasso.with(context).load(smallerImageUrl).placeholder(getClubIcon(context)).fit().centerCrop().noFade().into(icon);
	}

	private void loadPreferences(Context context){
		SharedPreferences sharedPref = context.getSharedPreferences("fliPlayer.pref", Context.MODE_PRIVATE);
		primaryColor = sharedPref.getString("CLUB_PRIMARY_COLOUR", "#000000");
        textPrimary = sharedPref.getString("CLUB_TEXT_PRIMARY", "#ffffff");
	}

    /**
     * Looks up a drawable resource whose name equals the stored CLUB_OPTA_ID; getIdentifier
     * returns 0 when no such drawable exists, as with the default "0", and then the launcher icon
     * is kept.
     */
    private Drawable getClubIcon(Context context){
        SharedPreferences preferences = context.getSharedPreferences("fliPlayer.pref", Context.MODE_PRIVATE);
        String selectedOptaId = preferences.getString("CLUB_OPTA_ID", "0");
        int imgIndex = context.getResources().getIdentifier(selectedOptaId, "drawable", context.getPackageName());
        Drawable iconDrawable = context.getResources().getDrawable(R.drawable.ic_launcher);
        if(imgIndex != 0){
            iconDrawable = context.getResources().getDrawable(imgIndex);
        }
        return iconDrawable;
    }
}
