/*
 * Shows a grid of video items of one type, taken from the last segment of the feed URL, read
 * through a CursorLoader from the app's content provider. A swipe refresh, or the first empty load
 * for that type, fetches the JSON feed on a background task, deletes that type's stored rows and
 * inserts each item whose publish window contains the current time. Tapping an item reloads its
 * row by id, checks the subscription, resolves the stream URLs and hands them to PlayerActivity to
 * play. A banner ad is loaded with the view and retried after one second on network errors, using
 * the handler that is cleared on destroy.
 */
package uk.co.tallevel.fliplayer.view.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.db.PlayerContentProvider;
import uk.co.tallevel.fliplayer.db.VideoHighlightsTable;
import uk.co.tallevel.fliplayer.mpp.AsyncCheckSubscription;
import uk.co.tallevel.fliplayer.mpp.StreamAsyncVideo;
import uk.co.tallevel.fliplayer.net.RestfulHttpRequest;
import uk.co.tallevel.fliplayer.view.common.BrandedDialog;

public class VideoHighlightsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {

    private GridView videoList;
    private PublisherAdView mAdView;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout containerLayout;

    protected SharedPreferences preferences;

    protected String primaryColor;
    protected String textPrimary;

    private String url;
    private String type;

    private Tracker tracker;

    private VideoHighlightsCursorAdapter videoAdapter;

    private boolean firstRun = true;

    private Handler handler;

    /**
     * The feed URL is the only argument; onCreate derives the type and preference keys from it.
     */
    public static VideoHighlightsFragment newInstance(String url){
        VideoHighlightsFragment fragment = new VideoHighlightsFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
       // Loader id 0 queries the videoHighlights path, passing the type as the selection string
       // with no arguments, so the provider decides how it filters.
       return new CursorLoader(getActivity(), PlayerContentProvider.CONTENT_URI.buildUpon().appendPath("videoHighlights").build(), null, type , null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        videoAdapter.swapCursor(data);
        // A non-empty result shows the grid and hides the empty-state container; an empty one does
        // the reverse.
        if(data.getCount() > 0){
            videoList.setVisibility(View.VISIBLE);
            containerLayout.setVisibility(View.GONE);
        }else{
            // The first empty load for a type triggers one network refresh and stores the flag as
            // false, so later empty loads for that type only show the placeholder; the field
            // guards repeat deliveries within this instance.
            if(firstRun){
                preferences.edit().putBoolean("PREF_FIRST_LOAD_" + type, false).apply();
                firstRun = false;
                refreshView();
            }
            videoList.setVisibility(View.GONE);
            containerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        videoAdapter.swapCursor(null);
    }

	@Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saving both lets recreation skip reading the arguments and splitting the URL again.
        outState.putString("url", url);
        outState.putString("type", type);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getActivity().getSharedPreferences("fliPlayer.pref", Context.MODE_PRIVATE);
        primaryColor = preferences.getString("CLUB_PRIMARY_COLOUR", "#000000");
        textPrimary = preferences.getString("CLUB_TEXT_PRIMARY", "#ffffff");

        tracker = ((PlayerApplication)getActivity().getApplication()).getTracker();

        // A URL ending in "/videos/news" gives type "news"; split drops trailing empty strings, so
        // "/videos/news/" also gives "news".
        if(savedInstanceState == null){
            url = getArguments().getString("url");
            String[] segments = url.split("/");
            type = segments[segments.length-1];
        }else{
            type = savedInstanceState.getString("type");
            url = savedInstanceState.getString("url");
        }

        // Defaults to true until onLoadFinished first sees an empty cursor for this type.
        firstRun = preferences.getBoolean("PREF_FIRST_LOAD_" + type, true);

        // Loader results arrive once the fragment has started, after onCreateView has set the
        // adapter and views that onLoadFinished uses.
        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);

        // The tracker's app name becomes "club name - type", for example "Unknown - news" when no
        // club name is stored.
        tracker.setAppName(getScreenName());

        // Created on the main thread, so the delayed ad retries posted to it run there.
        handler = new Handler();
    }

    @Override
    public void onRefresh() {
        refreshView();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_videolist_container, container, false);

        LinearLayout root = (LinearLayout) view.findViewById(R.id.video_highlights_root);
        root.setBackgroundColor(Color.parseColor(textPrimary));

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setBackgroundColor(Color.parseColor(textPrimary));
        swipeLayout.setColorSchemeColors(Color.parseColor(textPrimary), Color.parseColor(primaryColor));
        videoList = (GridView) view.findViewById(R.id.fragment_videolist_list);
        videoList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // An empty grid counts as position 0; a first child with a negative top means the
                // grid is scrolled down, so pull-to-refresh is disabled until it is back at the
                // top.
                int topRowVerticalPosition =
                        (videoList == null || videoList.getChildCount() == 0) ? 0 : videoList.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        containerLayout = (LinearLayout) view.findViewById(R.id.fragment_videolist_container);

        TextView textView = (TextView)view.findViewById(R.id.fragment_videolist_text);
        textView.setTextColor(Color.parseColor(primaryColor));
        textView.setTypeface(PlayerApplication.dosisLight);

        // Same drawable lookup as the adapter, with the same launcher icon fallback when no
        // drawable matches and the identifier is 0.
        int imgIndex = getResources().getIdentifier(preferences.getString("CLUB_OPTA_ID", "0"), "drawable", getActivity().getPackageName());
        Drawable icon = getResources().getDrawable(imgIndex != 0 ? imgIndex : R.drawable.ic_launcher);
        ImageView cover = (ImageView) view.findViewById(R.id.fragment_videolist_cover);
        cover.setImageDrawable(icon);

        // The adapter starts with no cursor; onLoadFinished swaps the loaded cursor in and
        // onLoaderReset removes it.
        videoAdapter = new VideoHighlightsCursorAdapter(getActivity(),
                R.layout.fragment_videohighlights_list_row, null, 0);

        videoList.setAdapter(videoAdapter);
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                try{
                    // The id is the row id supplied by the cursor adapter; the full row is queried
                    // again so the player gets every stored field.
                    final VideoHighlight highlight = getHighlight(id);

                    if (highlight != null) {
                        checkSubscription(highlight);
                    }
                }catch (Exception ex){
                    Timber.e(ex, ex.getMessage());
                    Toast.makeText(getActivity().getApplicationContext(), "Sorry, unable to play this video", Toast.LENGTH_LONG).show();
                }
            }
        });

        mAdView = (PublisherAdView) view.findViewById(R.id.grid_adView);

        // Create an ad request.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode){
                // The ad view is hidden on every failure and shown again only after an ad loads.
                mAdView.setVisibility(View.GONE);
                // Only a network error is retried, after a one-second delay via the shared handler.
                if(errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR){
                    handler.postDelayed(adRetry, 1000);
                }
            }

            @Override
            public void onAdLoaded(){
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        return view;
    }

    /**
     * Runs the subscription check and only opens the player on success; each failure path shows a
     * branded dialog matching its cause.
     */
    private void checkSubscription(final VideoHighlight highlight){
        new AsyncCheckSubscription(getActivity(), PlayerApplication.getUUID(getActivity()), new AsyncCheckSubscription.Callback() {
            @Override
            public void success(String result, boolean newApi) {
                openVideoPlayer(highlight);
            }

            @Override
            public void invalidSubscription(String result, boolean newApi) {
                // With the new API every invalid result gets the generic message; with the old one
                // a result containing "geoblocked", in any case, gets the location message
                // instead.
                if(newApi){
                    BrandedDialog.createSimpleBrandedDialog("Invalid Subscription", "Please check you have a valid subscription.", getActivity()).show();
                }else{
                    if(result.toLowerCase().contains("geoblocked")){
                        BrandedDialog.createSimpleBrandedDialog("Error", "Sorry this service cannot be used at your location due to licensing issues.", getActivity()).show();
                    }else{
                        BrandedDialog.createSimpleBrandedDialog("Invalid Subscription", "Please check you have a valid subscription.", getActivity()).show();
                    }
                }
            }

            @Override
            public void invalidLogin() {
                BrandedDialog.createSimpleBrandedDialog("Invalid Login", "Please check your login details", getActivity()).show();
            }

            @Override
            public void noInternet() {
                BrandedDialog.createSimpleBrandedDialog("Connection Error", "Sorry unable to verify subscription, please check your internet connection", getActivity()).show();
            }

            @Override
            public void cancelled() {
                // The LINK button moves the activity's view pager smoothly to its last page; any
                // exception there is ignored.
                BrandedDialog.createBrandedSelectDialog("No Account", "Sorry, you have not yet linked your Player Account", getActivity(), "LINK", new BrandedDialog.AlertClick() {
                    @Override
                    public void onClick(View v) {
                        try{
                            ViewPager vp = (ViewPager) getActivity().findViewById(R.id.fragment_view_pager);
                            if(vp != null){
                                // Scrolls smoothly to the last page of the pager, so the user can
                                // link an account.
                                vp.setCurrentItem(vp.getAdapter().getCount() - 1, true);
                            }
                        }catch (Exception ex){}
                    }
                }).show();
            }
        }).execute();
    }

    private void openVideoPlayer(final VideoHighlight highlight){
        // The context is captured now so the failure toast still has one when the callback fires
        // later.
        final Context context = getActivity();
        // The stored video URL is resolved into an HLS URL and an MP4 URL, which are passed on
        // under the "url" and "mp4" keys with the title.
        new StreamAsyncVideo(context, highlight.getVideoUrl(), new StreamAsyncVideo.Callback() {
            @Override
            public void success(String hls, String mp4) {
                Bundle bundle = new Bundle();
                bundle.putString("url", hls);
                bundle.putString("mp4", mp4);
                bundle.putString("title", highlight.getTitle());
                FragmentActivity activity = getActivity();
                // The callback can arrive after the fragment is detached, when getActivity() is
                // null and the switch is skipped, while the analytics event is still sent.
                if(activity != null){
                    ((PlayerActivity) activity).switchToPlayer(bundle);
                }
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Video")
                        .setAction("View - " + highlight.getTitle())
                        .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown")).build());
            }

            @Override
            public void failed() {
                Toast.makeText(context, "There was a problem loading the video. Please try again.", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Returns the row for the id as a VideoHighlight, or null when there is no activity, no
     * matching row, or the query throws, in which case a short toast is shown.
     */
    private VideoHighlight getHighlight(long id){
        VideoHighlight highlight = null;
        if (getActivity() == null) return highlight;

        Cursor cursor = null;
        try{
            cursor = getActivity().getContentResolver().query(PlayerContentProvider.CONTENT_URI.buildUpon().appendPath("videoHighlights").appendPath(id + "").build(), null, "_id", null, null);
            if (cursor.moveToFirst()) {
                return VideoHighlightsTable.populateFromCursor(cursor);
            }
        }catch (Exception e){
            CharSequence text = "Unable to load Video!";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getActivity(), text, duration);
            toast.show();
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return highlight;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Exceptions from the ad view are ignored so they cannot stop the screen-view hit that
        // follows.
        try{
            mAdView.resume();
        }catch (Exception ex){}

        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        try{
            mAdView.pause();
        }catch (Exception ex){}

        handler.removeCallbacksAndMessages(adRetry);

        super.onPause();
    }

    @Override
    public void onDestroy(){
        // A null token removes every pending callback and message, so no ad retry runs after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        try{
            mAdView.destroy();
        }catch (Exception ex){}

        super.onDestroy();
    }

    private void refreshView(){
        // The application context is taken on the main thread before the task starts and serves
        // both the background writes and the result toast.
        final Context internalContext = getActivity().getApplicationContext();

        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute(){
                swipeLayout.setRefreshing(true);
            }

            @Override
            protected Boolean doInBackground(Void... nothing) {
                boolean success = true;
                RestfulHttpRequest request = new RestfulHttpRequest(url);
                // Only a successful GET with status 200 counts; the type's stored rows are then
                // deleted before the feed is inserted, so items gone from the feed disappear.
                if(request.doGET() && request.getCode() == 200){
                    Uri uri = Uri.parse(PlayerContentProvider.CONTENT_URI + "/videoHighlights");
                    internalContext.getContentResolver().delete(uri, "type" , new String[]{type});
                    // A parse failure inside this call is only logged: the delete has already
                    // happened and the task still reports success.
                    processStreamJSON(request.getResult());
                }else{
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                swipeLayout.setRefreshing(false);
                if(!success){
                    Toast.makeText(internalContext, "Unable to update, please check internet connection.", Toast.LENGTH_LONG).show();
                }
            }

            // Expects an object with an "Items" array; a JSONException on one item is caught in
            // processJSONObject and skips only that item, while other exceptions end the loop
            // here.
            void processStreamJSON(String result){
                try{
                    JSONObject resultsObject = new JSONObject(result);
                    JSONArray resultArray = resultsObject.getJSONArray("Items");
                    for(int i = 0; i < resultArray.length(); i++){
                        JSONObject singleObject = resultArray.getJSONObject(i);
                        processJSONObject(singleObject);
                    }
                }catch(Exception e){
                    Timber.e(e, e.getMessage());
                }
            }

            void processJSONObject(JSONObject obj){
                VideoHighlight videoHighlight = new VideoHighlight();
                try {
                    videoHighlight.setVideo_id(obj.getString("Id"));
                    videoHighlight.setTitle(obj.getString("Title"));
                    videoHighlight.setBody(obj.getString("Body"));
                    videoHighlight.setCreated(obj.getLong("PublishedAtEpoch"));
                    videoHighlight.setValid(obj.getLong("PublishedFromEpoch"));
                    videoHighlight.setExpires(obj.getLong("PublishedToEpoch"));
                    videoHighlight.setImgUrl(obj.getString("Image"));
                    videoHighlight.setLength(obj.getInt("Duration"));
                    // The playback URL is built from the stored CLUB_STREAM_ID and the item's Id,
                    // with an empty sessionid query value.
                    videoHighlight.setVideoUrl("http://video-cdn.example/manifests/" + preferences.getString("CLUB_STREAM_ID", "") + "/" + obj.getString("Id") + "/?sessionid=");

                    // Any tag containing "highlight" in any case, such as "Match Highlights",
                    // marks the item "Highlights"; no tags or a null Tags field gives "News".
                    boolean isHighlight = false;
                    if(!obj.isNull("Tags")){
                        JSONArray tags = obj.getJSONArray("Tags");
                        for(int i=0; i < tags.length(); i++){
                            if (tags.optString(i).toLowerCase().contains("highlight")) {
                                isHighlight = true;
                                break;
                            }
                        }
                    }

                    videoHighlight.setType(isHighlight ? "Highlights" : "News");

                    // Both bounds are strict and compared with currentTimeMillis, so the epochs
                    // are read as milliseconds: from 1000 to 5000 with now at 3000 is stored,
                    // while now at 5000 is not.
                    if(System.currentTimeMillis() > videoHighlight.getValid() && System.currentTimeMillis() < videoHighlight.getExpires()){
                        ContentValues values = VideoHighlightsTable.fromEntry(videoHighlight);
                        // Each item is inserted at a URI ending with its video id.
                        Uri uri = Uri.parse(PlayerContentProvider.CONTENT_URI + "/videoHighlights/" + videoHighlight.getVideo_id());
                        internalContext.getContentResolver().insert(uri, values);
                    }
                } catch (JSONException e) {
                    Timber.e(e, e.getMessage());
                }
            }
        };
        asyncTask.execute();
    }

    private String getScreenName(){
        return preferences.getString("CLUB_CLUB_NAME", "Unknown") + (" - " + type);
    }

    /**
     * Sends a fresh ad request; it is posted again only by another network-error failure, so
     * retries repeat every second while that error persists.
     */
    private Runnable adRetry = new Runnable(){
        @Override
        public void run(){
            // Create an ad request.
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        }
    };
}
