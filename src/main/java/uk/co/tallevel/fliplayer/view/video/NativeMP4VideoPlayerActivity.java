/*
 * Plays one video from the URL in the "mp4" extra inside a VideoView with a MediaController,
 * keeping the URL across recreation through the saved-state bundle. A cancellable loading dialog
 * shows until the player reports it is prepared, has failed or has finished. A playback error
 * shows a toast and closes the activity, and so does normal completion, but without the toast.
 */
package uk.co.tallevel.fliplayer.view.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import uk.co.tallevel.fliplayer.R;

public class NativeMP4VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	VideoView videoSurface;
    ProgressDialog dialog;

    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// On first creation the URL comes from the launching intent; after recreation it comes
		// from the bundle written by onSaveInstanceState, so both places must keep the "mp4" key.
		if(savedInstanceState == null){
			url = getIntent().getStringExtra("mp4");
		}else{
			url = savedInstanceState.getString("mp4");
		}

    	setContentView(R.layout.fragment_video_player);

    	videoSurface = (VideoView) findViewById(R.id.fragment_video_player_video);
    	
    	// Parse or URI errors show a toast and request finish(), which only schedules the close,
    	// so the setup below still runs.
    	try{
	    	videoSurface.setVideoURI(Uri.parse(url));
    	}catch(Exception e){
    		Toast.makeText(this, "Unable to play video, please check internet connection.", Toast.LENGTH_LONG).show();
        	finish();
    	}

		MediaController vidControl = new MediaController(this);
        vidControl.setAnchorView(videoSurface);
        videoSurface.setMediaController(vidControl);
		videoSurface.setOnErrorListener(this);
		videoSurface.setOnPreparedListener(this);
		videoSurface.setOnCompletionListener(this);
		// Playback is requested before the media is prepared; the dialog created next stays up
		// until one of the three listeners dismisses it.
		videoSurface.start();
        
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage("Loading...");
        dialog.show();
    }

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString("mp4", url);
	}

    @Override
	public void onResume() {
    	super.onResume();
    	
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    }

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity window it belongs to.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(dialog != null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
		Toast.makeText(this, "Unable to play video, please check internet connection.", Toast.LENGTH_LONG).show();
		finish();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion for it.
		return true;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		if(dialog != null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(dialog != null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
		// Reaching the end closes the activity, returning the user to the screen that launched it.
		finish();
	}
}
