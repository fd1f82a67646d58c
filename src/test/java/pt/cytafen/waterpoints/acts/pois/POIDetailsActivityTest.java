/*
 * Checks the point details screen for several seeded points. It covers the picture pager and
 * indicator, the full-screen picture dialog, the place text and the maps intent it starts, rating
 * text and star tints, potability text, top comments with a retry after connection loss, and
 * bookmarking with and without a session. open() starts the screen for a point id through the
 * "extra_id" extra. tint() reads a star's colour by reflection, and bookmarked() reads column 14
 * of the point's row in GeoLocalDB.
 */
package pt.cytafen.waterpoints.acts.pois;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pt.cytafen.core.gggoogmaps.GGGoogMapUtils;
import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.NeedSessionActivity;
import pt.cytafen.waterpoints.acts.pcomms.POICommentsActivity;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.views.CommentView;

public class POIDetailsActivityTest extends AppTestBase {

    static POIDetailsActivity open(long id) {
        return Robolectric.buildActivity(POIDetailsActivity.class,
                new Intent(context(), POIDetailsActivity.class).putExtra("extra_id", id)).setup().get();
    }

    /** The tint of star i (a shape drawable keeps it in its own state, with no public getter). */
    private static int tint(View stars, int i) {
        Object state = ((ImageView) ((ViewGroup) stars).getChildAt(i)).getDrawable().getConstantState();
        // The tint is the default colour of the ColorStateList held in mTint; a star with no tint
        // set makes getDefaultColor throw on null rather than return a colour.
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowPicturesPlaceRatingPotabilityAndTopComments() throws Exception {
        signIn("ana@example.com", "ana12345");
        sync();
        POIDetailsActivity a = open(1);
        ViewGroup comments = a.findViewById(R.id.ll_comments);
        // Point 1 has four comments on its comments screen, but the details screen lists three of
        // them.
        waitFor(() -> comments.getChildCount() == 3);
        assertTrue(comments.getChildAt(0) instanceof CommentView);
        // Two pictures give two pager pages and two indicator children.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.vp_poipics)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.indicator)).getChildCount());
        click(a.findViewById(R.id.ib_fullscreen));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ImageView iv = (ImageView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> iv.getDrawable() != null);
        assertEquals("Praça do Rossio, Lisboa", text(a, R.id.bt_coords));
        // The geo uri carries the coordinates with nine decimals and q=, and registering a
        // resolver for exactly this intent is what lets the screen find a maps app to start.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=38.713900000,-9.139400000"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "maps";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(geo, ri);
        click(a.findViewById(R.id.bt_coords));
        assertEquals(geo.getData(), shadowOf(a).getNextStartedActivity().getData());
        // The rating text combines the average, 4.5 out of 5, with the number of ratings, 4.
        assertEquals("4.5/5 (4 classificações)", text(a, R.id.tv_userclass));
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.ll_stars)).getChildCount());
        assertEquals(a.getString(R.string.poidetails_potable_true), text(a, R.id.tv_potabledescr));
        click(a.findViewById(R.id.bt_more));
        assertEquals(1, next(a, POICommentsActivity.class).getIntent().getLongExtra("extra_id", 0));
    }

    @Test
    public void noAddressShowsDegreesNoMapsAppNoSessionBookmarkAsksLogin() {
        sync();
        POIDetailsActivity a = open(4);
        // Point 4 has no address, so the button shows the coordinates formatted in degrees by
        // GGGoogMapUtils; with no resolver registered, pressing it starts nothing.
        assertEquals(GGGoogMapUtils.format_corrds_in_degrees(40.3401, -7.5902), text(a, R.id.bt_coords));
        click(a.findViewById(R.id.bt_coords));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.poidetails_potable_false), text(a, R.id.tv_potabledescr));
        // Without a sign-in, bookmarking leads to NeedSessionActivity.
        click(a.findViewById(R.id.ib_bookmark));
        next(a, NeedSessionActivity.class);
        // no such point here: nothing to show full screen
        click(open(999).findViewById(R.id.ib_fullscreen));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void topCommentsRetryAfterConnectionError() throws Exception {
        signIn("ana@example.com", "ana12345");
        sync();
        stopServer();
        POIDetailsActivity a = open(3);
        waitFor(() -> a.findViewById(R.id.ll_errorcomments).getVisibility() == View.VISIBLE);
        startServer();
        signIn("ana@example.com", "ana12345");
        click(a.findViewById(R.id.bt_loadcomments));
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.ll_comments)).getChildCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.ll_errorcomments).getVisibility());
        // 3.5 and a comment of 3: yellow stars, then grey ones
        int yellow = a.getColor(R.color.fwcolor_yellow), grey = a.getColor(R.color.fwcolor_grey_light);
        View stars = a.findViewById(R.id.ll_stars);
        View comment = ((ViewGroup) a.findViewById(R.id.ll_comments)).getChildAt(0).findViewById(R.id.ll_stars);
        // With an average of 3.5, stars 0 to 3 are yellow and star 4 is grey; in a comment rated
        // 3, star 2 is yellow and star 3 is grey.
        assertEquals(List.of(yellow, yellow, grey, yellow, grey),
                List.of(tint(stars, 0), tint(stars, 3), tint(stars, 4), tint(comment, 2), tint(comment, 3)));
    }

    private static int bookmarked(long id) {
        Cursor c = new GeoLocalDB(context(), 1).getPoi(id);
        // The result of moveToFirst is not checked, so the point must exist locally, which the
        // preceding sync provides.
        c.moveToFirst();
        return c.getInt(14);
    }

    @Test
    public void bookmarkFromDetailsReachesServerAndLocalDb() throws Exception {
        signIn("rui@example.com", "rui12345");
        sync();
        POIDetailsActivity a = open(2);
        click(a.findViewById(R.id.ib_bookmark));
        // The bookmark request counts as done once the screen sets RESULT_OK.
        waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
        assertEquals(1, bookmarked(2));
        sync();
        // The flag survives a sync, which shows the server agrees with the local value.
        assertEquals(1, bookmarked(2));
        click(a.findViewById(R.id.ib_bookmark)); // and off again, leaving the server as seeded
        waitFor(() -> bookmarked(2) == 0);
    }
}
