/*
 * Shows one water point read from the local database by the server ID passed in the intent, and
 * lets the user open its location in a maps app, browse its pictures full screen, bookmark it and
 * read its top comments. onCreate wires the views and listeners and then calls buildView, which
 * fills every view from the cursor and, when the row exists, calls loadTopComments. Bookmarking
 * and comments go through the server and need a session token; without one, NeedSessionActivity is
 * started with request 988 and a successful return rebuilds the whole screen. A successful
 * bookmark toggle sets RESULT_OK so the caller can reload.
 */
package pt.cytafen.waterpoints.acts.pois;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.gggoogmaps.GGGoogMapUtils;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.NeedSessionActivity;
import pt.cytafen.waterpoints.acts.pcomms.POIAddCommentActivity;
import pt.cytafen.waterpoints.acts.pcomms.POICommentsActivity;
import pt.cytafen.waterpoints.adapters.MyImgCarrouselAdapter;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;
import pt.cytafen.waterpoints.utils.GeoLocal;
import pt.cytafen.waterpoints.views.CommentView;

public class POIDetailsActivity extends AppCompatActivity{

    /**
     * Key for the POI server ID; its value is the same "extra_id" literal passed to the comment
     * activities.
     */
    public static final String EXTRA_POID_ID = "extra_id";

    GeoLocalDB db;
    /**
     * Stays -1 when the intent carries no ID, in which case getPoi is queried with -1.
     */
    long poiServID = -1;

    private TextView tv_descr;
    private TextView tv_name;
    private TextView tv_class;
    private TextView tv_potabledescr;
    private TextView tv_nocomments;

    private ViewPager vp_poipics;
    private CircleIndicator ci_indicator;
    private ImageView iv_potablepic;
    ImageView ib_bookmark;

    private LinearLayout ll_comments, ll_stars, ll_errorcomments;
    private Button bt_more;

    private String[] poiPicsArray = {};
    /**
     * Mirrors the bookmark flag of the local row and decides whether the next click posts
     * "bookmark" or "unbookmark".
     */
    boolean isBookmarked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_details);

        // some settings to show the toolbar
        setSupportActionBar(findViewById(R.id.my_toolbar));
        // Throws if the layout's toolbar did not become the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // inicialize UI elements
        tv_descr = findViewById(R.id.tv_poidescr);
        tv_name = findViewById(R.id.tv_name);
        tv_class = findViewById(R.id.tv_userclass);
        tv_potabledescr = findViewById(R.id.tv_potabledescr);
        tv_nocomments = findViewById(R.id.tv_nocomments);

        vp_poipics = findViewById(R.id.vp_poipics);
        ci_indicator = findViewById(R.id.indicator);
        iv_potablepic = findViewById(R.id.iv_potablepic);

        ll_comments = findViewById(R.id.ll_comments);
        ll_stars = findViewById(R.id.ll_stars);
        ll_errorcomments = findViewById(R.id.ll_errorcomments);
        bt_more = findViewById(R.id.bt_more);
        ib_bookmark = findViewById(R.id.ib_bookmark);

        // get the given params
        poiServID = getIntent().getLongExtra(EXTRA_POID_ID, -1);

        // some listeners for the pictures, comment, see more and bookmark buttons
        findViewById(R.id.ib_fullscreen).setOnClickListener(v -> openPicsOnFullScreen());
        findViewById(R.id.bt_comment).setOnClickListener(v ->
                startActivity(new Intent(getApplicationContext(), POIAddCommentActivity.class).
                        putExtra("extra_id", poiServID)));
        bt_more.setOnClickListener(v ->
                startActivity(new Intent(getApplicationContext(), POICommentsActivity.class).
                        putExtra("extra_id", poiServID)));
        ib_bookmark.setOnClickListener(v ->{
            // Without a token the user is sent to sign in; request 988 is handled in
            // onActivityResult, which rebuilds the view.
            if(FWSession.getToken(getApplicationContext())==null)
                startActivityForResult(new Intent(getApplicationContext(), NeedSessionActivity.class), 988);
            else{
                // The endpoint is chosen from the current state, e.g. when bookmarked it posts
                // ".../unbookmark/"; the state only flips after the server reports success.
                new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
                    @Override
                    public void updateMessage(String message) {
                    }

                    @Override
                    public void onFinishedTask(GGAsyncTaskResult result) {
                        if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                            isBookmarked=!isBookmarked;
                            // db is already set because buildView runs at the end of onCreate,
                            // before any click can reach this listener.
                            db.poiChangeBookmarked(poiServID, isBookmarked);
                            ib_bookmark.setImageResource(isBookmarked? R.drawable.ic_bookmark_turnedin:R.drawable.ic_bookmark_turnedin_not);
                            // Lets the opening activity know the bookmark changed so it reloads
                            // its list.
                            setResult(RESULT_OK);
                        }
                        else{ // may be server problems!
                            FWAppUtils.showError(getApplicationContext(), ib_bookmark, R.string.generic_network_error);
                        }
                    }
                }, this).execute(GeolocalAsyncTask.ACTION_POSTJSON,"/api/apois/"+poiServID+"/"+(isBookmarked? "unbookmark":"bookmark")+"/", "");
            }
        });

        // built all Stuff: UI items, Images, etc
        buildView();

        // Retry button for the comments error panel; it repeats the whole request.
        findViewById(R.id.bt_loadcomments).setOnClickListener(v->loadTopComments());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 988 is the request code used for NeedSessionActivity; rebuilding reloads the row and now
        // fetches comments with the new token.
        if(requestCode==988 && resultCode==RESULT_OK){
            buildView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used to get the comments made for the POI from the Server
     */
    private void loadTopComments(){
        // Everything is hidden and cleared first, so with no token, or while the request runs, the
        // comments area stays empty.
        tv_nocomments.setVisibility(View.GONE);
        ll_errorcomments.setVisibility(View.GONE);
        bt_more.setVisibility(View.GONE);
        ll_comments.removeAllViews();

        // only with a session token
        if(FWSession.getToken(this)!=null){
            // get the top comments
            new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
                @Override
                public void updateMessage(String message) {

                }

                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    boolean hasComments = false;
                    if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)){
                        // get the array from the data
                        try {
                            // The cast assumes the task returned an array for this request, which
                            // is sent with "JSARRAY" as its last argument.
                            JSONArray jsonArray = (JSONArray) result.getData();
                            for(int i=0; i<jsonArray.length(); i++){
                                hasComments = true;
                                ll_comments.addView(new CommentView(getApplicationContext(), jsonArray.getJSONObject(i)));
                            }
                            // An empty array shows the "no comments" text and hides the "more"
                            // button; a JSONException only logs, so neither is shown.
                            bt_more.setVisibility(hasComments? View.VISIBLE : View.GONE);
                            tv_nocomments.setVisibility(hasComments? View.GONE: View.VISIBLE);
                        } catch (JSONException e) {
                            GGLogger.log_exception(getClass(), e);
                        }
                    }
                    else{ // may be server problems!
                        // Shows the error panel holding bt_loadcomments for a retry.
                        ll_errorcomments.setVisibility(View.VISIBLE);
                    }
                }
            }, this).execute(GeolocalAsyncTask.ACTION_POSTJSON, "/api/apois/"+poiServID+"/topcomments/","", "JSARRAY");
        }
    }

    private void buildView(){
        // get data from local_db
        if(db==null)
            db = new GeoLocalDB(this, 1);
        // The row is read by column index: 2 name, 3 description, 4 picture JSON, 5 and 6 latitude
        // and longitude, 7 coordinates text, 9 rating count, 10 rating, 13 potability, 14 bookmark
        // flag.
        Cursor poi = db.getPoi(poiServID);

        // With no row the views keep their layout contents, no comments are loaded and the cursor
        // is still closed.
        if(poi.moveToFirst()){
            tv_name.setText(poi.getString(2));
            tv_descr.setText(poi.getString(3));

            // show pictures
            try {
                // On malformed JSON the error is logged and the carousel and poiPicsArray keep
                // their previous values.
                JSONArray jsonArray = new JSONArray(poi.getString(4));
                List<String> list = new ArrayList<>();
                for(int i=0; i<jsonArray.length(); i++){
                    list.add(jsonArray.getString(i));
                }
                // poiPicsArray is set only here, and openPicsOnFullScreen reads it; until then it is
                // empty, which the viewer ignores.
                poiPicsArray = list.toArray(new String[]{});
                vp_poipics.setAdapter(new MyImgCarrouselAdapter(getApplicationContext(), poiPicsArray));
                ci_indicator.setViewPager(vp_poipics);
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(), e);
            }

            // Coordenates, open a maps app to get here
            double lat = poi.getDouble(5);
            double lon = poi.getDouble(6);
            // Locale.US keeps a dot as decimal separator in the geo URI, e.g. latitude 38.7
            // becomes "38.700000000" whatever the device language.
            final Uri urichoose = Uri.parse("geo:0,0?q="+
                    String.format(Locale.US, "%.9f",lat)+
                    ","+
                    String.format(Locale.US, "%.9f",lon));
            Button bt_coords = findViewById(R.id.bt_coords);
            String coordsTxt = poi.getString(7);
            // An empty coordinates text falls back to the latitude and longitude formatted in
            // degrees.
            if(coordsTxt.equals("")){
                bt_coords.setText(GGGoogMapUtils.format_corrds_in_degrees(lat, lon));
            }
            else{
                bt_coords.setText(coordsTxt);
            }
            bt_coords.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(urichoose);
                // If no app can handle the geo URI the click does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            });

            // user class
            double userclass = poi.getDouble(10);
            // Uses the device locale, so e.g. 3.7 and 12 become "3.7/5 (12 classificações)" or
            // "3,7/5 ..." depending on its decimal separator.
            tv_class.setText(String.format(Locale.getDefault(), "%.1f/5 (%d classificações)",
                    userclass, poi.getInt(9)));

            // stars ... just cosmetics ...
            ll_stars.removeAllViews();
            // The grey colour tints empty stars; the yellow one tints both full and half stars.
            int fullColorInt = ContextCompat.getColor(getApplicationContext(), R.color.fwcolor_grey_light);
            int halfColorInt = ContextCompat.getColor(getApplicationContext(), R.color.fwcolor_yellow);
            int pos=1;
            // Exactly five stars result for ratings from 0 to 5: e.g. 3.7 gives yellow stars at
            // positions 1 to 3, then the fraction 0.7 adds a half star at 4 and the last loop a
            // grey star at 5; 5.0 gives five yellow stars and skips both later steps.
            while(pos<=userclass && pos<=5){
                ImageView iv = new ImageView(getApplicationContext());
                // mutate gives this drawable its own state, so tinting it does not change other
                // stars loaded from the same resource.
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_star).mutate();
                Drawable wrapped = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(wrapped, halfColorInt);
                iv.setImageDrawable(wrapped);
                ll_stars.addView(iv);
                pos++;
            }
            // half star
            if(pos<=5 && ((float)(userclass- Math.floor(userclass)))>=0.5){
                ImageView iv = new ImageView(getApplicationContext());
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_star_half).mutate();
                Drawable wrapped = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(wrapped, halfColorInt);
                iv.setImageDrawable(wrapped);
                ll_stars.addView(iv);
                pos++;
            }

            while(pos<=5){
                ImageView iv = new ImageView(getApplicationContext());
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_star).mutate();
                Drawable wrapped = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(wrapped, fullColorInt);
                iv.setImageDrawable(wrapped);
                ll_stars.addView(iv);
                pos++;
            }



            // set potable
            switch (poi.getInt(13)) {
                case GeoLocal.WATERPOINT_POTABLE_UKNOWN: // NOT_PROVEN
                    iv_potablepic.setImageResource(R.drawable.ic_potabilidade_nao_comprovada);
                    tv_potabledescr.setText(R.string.poidetails_potable_unknown);
                    tv_potabledescr.setTextColor(ContextCompat.getColor(this, R.color.fwcolor_yellow));
                    break;
                case GeoLocal.WATERPOINT_POTABLE_TRUE:
                    iv_potablepic.setImageResource(R.drawable.ic_potavel);
                    tv_potabledescr.setText(R.string.poidetails_potable_true);
                    tv_potabledescr.setTextColor(ContextCompat.getColor(this, R.color.fwcolor_green));
                    break;
                case GeoLocal.WATERPOINT_POTABLE_FALSE:
                    iv_potablepic.setImageResource(R.drawable.ic_nao_potavel);
                    tv_potabledescr.setText(R.string.poidetails_potable_false);
                    tv_potabledescr.setTextColor(ContextCompat.getColor(this, R.color.fwcolor_red));
                    break;
            }

            // set bookmark or not
            isBookmarked=poi.getInt(14)==1;
            ib_bookmark.setImageResource(isBookmarked? R.drawable.ic_bookmark_turnedin:R.drawable.ic_bookmark_turnedin_not);

            loadTopComments();
        }
        poi.close();
    }

    /**
     * Open pictures on full screen style
     */
    private void openPicsOnFullScreen() {

        // The viewer opens on the picture currently shown in the carousel and loads each entry
        // through getPicURL.
        new StfalconImageViewer.Builder<>(this, poiPicsArray, (imageView, sImageURL) ->
                Picasso.get().load(GeolocalAsyncTask.getPicURL(sImageURL)).into(imageView)).
                withStartPosition(vp_poipics.getCurrentItem()).
                show();
    }
}
