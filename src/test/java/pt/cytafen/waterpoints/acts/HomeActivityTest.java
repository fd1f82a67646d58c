/*
 * Exercises HomeActivity and its tab fragments against the stub server. Tests sign in or register
 * users over HTTP, fill the local database with sync(), build the activity directly, and then read
 * what each list, empty-state panel and menu shows. Tabs are chosen through the TabLayout, and the
 * shown fragment is read from the fl_maincontent container; lists are read by forcing a
 * RecyclerView layout pass and collecting row texts. Changes made "on another device" are posted
 * to the server with the session token, and a pull-to-refresh or a returned activity result must
 * then bring them into view.
 */
package pt.cytafen.waterpoints.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pt.cytafen.core.ggutils.server.GGHTTPClient;
import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.NeedSessionActivity;
import pt.cytafen.waterpoints.acts.pois.AddPointActivity;
import pt.cytafen.waterpoints.acts.pois.POIDetailsActivity;
import pt.cytafen.waterpoints.acts.pois.POIsForGroupActivity;
import pt.cytafen.waterpoints.frags.DialogFragConfirm;
import pt.cytafen.waterpoints.frags.home.ExploreFrag;
import pt.cytafen.waterpoints.frags.home.FavortiesFrag;
import pt.cytafen.waterpoints.frags.home.MapFrag;
import pt.cytafen.waterpoints.frags.home.MyAccountFrag;
import pt.cytafen.waterpoints.utils.FWSession;

public class HomeActivityTest extends AppTestBase {

    /**
     * The Explore tab's latest list after a sync of the seeded data, in shown order; tests compare
     * whole lists against it or index into it.
     */
    private static final List<String> LATEST = List.of("Fonte da Ribeira", "Bica do Vale", "Fonte da Serra",
            "Torneira do Jardim", "Chafariz do Rossio");

    /**
     * Built without the splash, so it shows whatever the local database already holds: synced
     * data, or nothing.
     */
    private static HomeActivity home() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Runs all the work posted to the main looper that is due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects tab i as a user tap would and returns the fragment now in the content frame; for tab
     * 2 that is still the previous fragment, because add opens AddPointActivity instead.
     */
    private static Fragment tab(HomeActivity a, int i) {
        ((TabLayout) a.findViewById(R.id.tbl_mainmenu)).getTabAt(i).select();
        idle();
        return frag(a);
    }

    private static Fragment frag(HomeActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fl_maincontent);
    }

    /**
     * Returns the View visibility constant, so tests can tell GONE from INVISIBLE.
     */
    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /** Row i of a list after a layout pass. */
    private static View item(View root, int rvId, int i) {
        RecyclerView rv = root.findViewById(rvId);
        // A forced measure and layout at an exact 3000 × 3000 px size makes the list bind its
        // rows, so a view holder exists for position i; a row that falls beyond that size would
        // have none.
        int spec = View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 3000, 3000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** What a visible list shows: card names, or the row's own text. */
    private static List<String> names(View root, int rvId) {
        List<String> r = new ArrayList<>();
        RecyclerView rv = root.findViewById(rvId);
        // A hidden list, or one without an adapter, reads as empty, so a list that has gone and a
        // list with no rows both give [].
        for (int i = 0; rv.getVisibility() == View.VISIBLE && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            View v = item(root, rvId, i);
            TextView t = v.findViewById(R.id.tv_spotname);
            // Card rows carry tv_spotname; other rows, such as group toggles, are text views
            // themselves.
            r.add((t == null ? (TextView) v : t).getText().toString());
        }
        return r;
    }

    private static boolean marked(View root, int rvId, String name) {
        // The bookmark state is read from a tag on the row's bookmark button, not from its icon; a
        // name not in the list gives index -1, and item then fails.
        return (boolean) item(root, rvId, names(root, rvId).indexOf(name)).findViewById(R.id.ib_bookmark)
                .getTag(R.id.bookmark_tag_status);
    }

    /** A pull calls the listener the fragment registered (no public getter in swiperefreshlayout 1.0.0). */
    private static void pull(View root) throws Exception {
        // Calling the registered listener skips the swipe gesture, and the fragment refreshes as
        // if pulled.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(R.id.srl_refresh))).onRefresh();
    }

    /** A user of the app's session, posting on another device. */
    private static JSONObject post(String path) throws Exception {
        // Posts an empty body with the app's token as "Token <token>" and returns the reply's
        // "result" object, or null when the reply has none.
        return new JSONObject(GGHTTPClient.post(SERVER + path, "",
                List.of(new Pair<>("Authorization", "Token " + FWSession.getToken(context()))))).optJSONObject("result");
    }

    /** A newly registered user with no bookmarks, points or profile data. */
    private static void newUser() throws Exception {
        // A unique address per call, so each test gets an empty account.
        String e = "eva" + System.nanoTime() + "@example.com";
        GGHTTPClient.post(SERVER + "/api/usr/regist/",
                new JSONObject().put("fn", "Eva").put("ln", "Lopes").put("e", e).put("p", "eva12345").toString());
        // The confirmation code is read from the line the server printed for this address.
        GGHTTPClient.post(SERVER + "/api/usr/confirmregist/", new JSONObject().put("e", e).put("c", codeFor(e)).toString());
        // Leaves the new user's session stored for the app under test.
        signIn(e, "eva12345");
    }

    private static String started(Activity a) {
        // Class name of the last activity the given one started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tabsSwitchContentAddReturnsAndMenuFollowsSession() throws Exception {
        HomeActivity guest = home();
        // For a guest the password button is GONE and the logout button INVISIBLE, two different
        // hidden states.
        assertEquals(View.GONE, shown(guest.getWindow().getDecorView(), R.id.menubtn_passwd));
        assertEquals(View.INVISIBLE, shown(guest.getWindow().getDecorView(), R.id.bt_logout));
        signIn("ana@example.com", "ana12345");
        // The session and synced data must exist before home is built, as home reads them when it
        // sets up.
        sync();
        HomeActivity a = home();
        assertTrue(frag(a) instanceof ExploreFrag);
        // Tabs by index: 0 explore, 1 map, 2 add, 3 favourites, 4 account.
        assertTrue(tab(a, 1) instanceof MapFrag);
        assertTrue(tab(a, 4) instanceof MyAccountFrag);
        assertTrue(tab(a, 3) instanceof FavortiesFrag);
        // Tab 2 opens AddPointActivity and does not replace the content, so the favourites
        // fragment stays.
        assertTrue(tab(a, 2) instanceof FavortiesFrag);
        assertEquals(AddPointActivity.class.getName(), started(a));
        // The selection also goes back to tab 3, the tab shown before add.
        assertEquals(3, ((TabLayout) a.findViewById(R.id.tbl_mainmenu)).getSelectedTabPosition());
        assertTrue(tab(a, 0) instanceof ExploreFrag);

        View menu = a.findViewById(R.id.rl_menucontent);
        click(a.findViewById(R.id.ib_menu));
        // One second of clock lets the menu's show animation finish before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, menu.getVisibility());
        // With a session, the password and logout buttons both show.
        assertEquals(View.VISIBLE, shown(menu, R.id.menubtn_passwd));
        assertEquals(View.VISIBLE, shown(menu, R.id.bt_logout));
        click(a.findViewById(R.id.ib_hidemenu));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The hidden menu is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    public void searchShowsGroupsThenPointsAndOpensThem() {
        sync();
        HomeActivity a = home();
        View root = a.getWindow().getDecorView();
        SearchView sv = a.findViewById(R.id.sv_search);
        // "ra" matches the group "Mountain trails" and three point names, and the group is listed
        // before the points.
        sv.setQuery("ra", false);
        assertEquals(List.of("Mountain trails", "Fonte da Ribeira", "Fonte da Serra", "Torneira do Jardim"),
                names(root, R.id.rv_searchresults));
        // Row 2 is "Fonte da Serra"; its details open with extra_id 3, that point's id in the
        // seeded data.
        click(item(root, R.id.rv_searchresults, 2));
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(POIDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3L, details.getLongExtra("extra_id", -1));
        sv.setQuery("xyz", false);
        // A query with no match leaves no rows.
        assertEquals(List.of(), names(root, R.id.rv_searchresults));
        sv.setQuery("", false);
        // Clearing the query hides the result list.
        assertEquals(View.GONE, shown(root, R.id.rv_searchresults));

        sv.setQuery("trails", false);
        // Row 0 for "trails" is the group, and opening it lists that group's points.
        click(item(root, R.id.rv_searchresults, 0));
        POIsForGroupActivity g = next(a, POIsForGroupActivity.class);
        assertEquals("Water points of Mountain trails", g.getTitle().toString());
        // The group screen shows the group's two points and hides its empty panel.
        assertEquals(List.of("Bica do Vale", "Fonte da Serra"), names(g.getWindow().getDecorView(), R.id.rv_pois));
        assertEquals(View.GONE, shown(g.getWindow().getDecorView(), R.id.ll_nopois));
    }

    @Test
    public void groupWithoutLocalPointsShowsEmptyStateWithAdd() {
        // No sync runs in this test, so group 2 has no local points and the screen shows its empty
        // state.
        POIsForGroupActivity g = Robolectric.buildActivity(POIsForGroupActivity.class,
                new Intent(context(), POIsForGroupActivity.class).putExtra("extra_id", 2L)).setup().get();
        assertEquals(View.VISIBLE, shown(g.getWindow().getDecorView(), R.id.ll_nopois));
        assertEquals(View.GONE, shown(g.getWindow().getDecorView(), R.id.rv_pois));
        click(g.findViewById(R.id.bt_addpoi));
        // The empty state's add button opens AddPointActivity.
        assertEquals(AddPointActivity.class.getName(), started(g));
    }

    @Test
    public void groupTogglesFilterLatestAndSpots() {
        sync();
        View v = frag(home()).getView();
        // Groups appear as toggle rows; row 1 is "Mountain trails".
        assertEquals(List.of("Lisbon fountains", "Mountain trails"), names(v, R.id.rv_grps));
        assertEquals(LATEST, names(v, R.id.rv_latest));
        assertEquals(View.VISIBLE, shown(v, R.id.tv_spottitle));
        // Checking a group filters the latest list, and the spots list, to that group's points.
        click(item(v, R.id.rv_grps, 1));
        assertEquals(List.of("Bica do Vale", "Fonte da Serra"), names(v, R.id.rv_latest));
        for (String s : names(v, R.id.rv_spots))
            assertTrue(s, s.equals("Bica do Vale") || s.equals("Fonte da Serra"));
        // Pressing the same group again clears the filter, and the full latest list returns.
        click(item(v, R.id.rv_grps, 1));
        assertEquals(LATEST, names(v, R.id.rv_latest));
        assertTrue(names(v, R.id.rv_spots).size() > 2);
        // the selected group's button is recycled for the other group, then checked there
        click(item(v, R.id.rv_grps, 1));
        RecyclerView grps = v.findViewById(R.id.rv_grps);
        // b is row 1's button, left checked for "Mountain trails" by the click just before.
        ToggleButton b = (ToggleButton) item(v, R.id.rv_grps, 1);
        ((RecyclerView.Adapter) grps.getAdapter()).bindViewHolder(grps.findViewHolderForAdapterPosition(1), 0);
        click(b);
        // Clicking the reused button selects its new group rather than clearing a filter, and the
        // latest list shows Lisbon's two points.
        assertTrue(b.isChecked());
        assertEquals(List.of("Torneira do Jardim", "Chafariz do Rossio"), names(v, R.id.rv_latest));
    }

    @Test
    public void emptyExploreOffersAddAndFailedRefreshKeepsIt() throws Exception {
        // No sync, so Explore opens empty: the add panel shows, and the latest list and spots
        // title are hidden.
        HomeActivity a = home();
        View v = frag(a).getView();
        assertEquals(View.VISIBLE, shown(v, R.id.ll_nopois));
        assertEquals(View.GONE, shown(v, R.id.rv_latest));
        assertEquals(View.GONE, shown(v, R.id.tv_spottitle));
        click(v.findViewById(R.id.bt_addpoi));
        assertEquals(AddPointActivity.class.getName(), started(a));
        stopServer();
        try {
            // A refresh with the server down must end in the connection message.
            pull(v);
            waitFor(() -> texts(a.getWindow().getDecorView()).contains("No connection to the server"));
        } finally {
            startServer();
        }
        // The failed refresh keeps the empty panel and stops the spinner.
        assertEquals(View.VISIBLE, shown(v, R.id.ll_nopois));
        assertFalse(((SwipeRefreshLayout) v.findViewById(R.id.srl_refresh)).isRefreshing());
    }

    @Test
    public void pullToRefreshPicksUpServerChanges() throws Exception {
        // A new user has no bookmarks and no points, so both favourites empty texts show.
        newUser();
        sync();
        HomeActivity a = home();
        View f = tab(a, 3).getView();
        assertEquals(View.VISIBLE, shown(f, R.id.tv_marknodata));
        assertEquals(View.VISIBLE, shown(f, R.id.tv_addnodata));
        // Point 4 ("Bica do Vale") is bookmarked on the server only, and the pull on favourites
        // brings it in.
        post("/api/apois/4/bookmark/");
        pull(f);
        waitFor(() -> names(f, R.id.rv_bookmarks).equals(List.of("Bica do Vale")));
        assertEquals(View.GONE, shown(f, R.id.tv_marknodata));

        View e = tab(a, 0).getView();
        assertEquals(LATEST, names(e, R.id.rv_latest));
        assertFalse(marked(e, R.id.rv_latest, "Chafariz do Rossio"));
        // Point 1 ("Chafariz do Rossio") is bookmarked the same way, and the Explore pull must
        // update that card's bookmark tag.
        post("/api/apois/1/bookmark/");
        pull(e);
        waitFor(() -> marked(e, R.id.rv_latest, "Chafariz do Rossio"));
    }

    @Test
    public void cardBookmarkFlipsIconAndReachesFavourites() throws Exception {
        newUser();
        sync();
        HomeActivity a = home();
        View v = frag(a).getView();
        ImageButton ib = item(v, R.id.rv_latest, LATEST.indexOf("Torneira do Jardim")).findViewById(R.id.ib_bookmark);
        // The card's click sends a bookmark request, and the tag turns true when the reply
        // arrives.
        click(ib);
        waitFor(() -> (boolean) ib.getTag(R.id.bookmark_tag_status));
        // The icon changes to the turned-in drawable along with the tag.
        assertEquals(R.drawable.ic_bookmark_turnedin, shadowOf(ib.getDrawable()).getCreatedFromResId());
        // The favourites tab, opened afterwards, lists the new bookmark.
        assertEquals(List.of("Torneira do Jardim"), names(tab(a, 3).getView(), R.id.rv_bookmarks));
    }

    @Test
    public void cardBookmarkWithoutSessionAsksForOneThenReloads() throws Exception {
        sync();
        HomeActivity a = home();
        View v = frag(a).getView();
        // Without a session the bookmark click asks for one instead of bookmarking.
        click(item(v, R.id.rv_latest, 0).findViewById(R.id.ib_bookmark));
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(NeedSessionActivity.class.getName(), r.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, the part the fragment chose; the activity packs its
        // own bits above them for requests started from a fragment.
        assertEquals(988, r.requestCode & 0xffff);
        assertFalse(marked(v, R.id.rv_latest, "Chafariz do Rossio"));
        // Ana's seeded bookmarks include "Chafariz do Rossio"; after she signs in and syncs, a
        // RESULT_OK from the session screen makes the list reload and show the mark.
        signIn("ana@example.com", "ana12345");
        sync();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(marked(v, R.id.rv_latest, "Chafariz do Rossio"));
    }

    @Test
    public void favouritesNeedSessionThenListBookmarksAndMine() throws Exception {
        // A guest's favourites tab shows the need-session panel.
        assertEquals(View.VISIBLE, shown(tab(home(), 3).getView(), R.id.ll_needsesstion));
        signIn("ana@example.com", "ana12345");
        sync();
        View v = tab(home(), 3).getView();
        assertEquals(View.GONE, shown(v, R.id.ll_needsesstion));
        // Ana's seeded bookmarks, in any order.
        assertTrue(names(v, R.id.rv_bookmarks).containsAll(List.of("Chafariz do Rossio", "Fonte da Serra")));
        // Her own points in shown order; the third, "Torneira da Sé", is still waiting for
        // approval, and row 1 is not.
        assertEquals(List.of("Fonte da Serra", "Fonte da Ribeira", "Torneira da Sé"),
                names(v, R.id.rv_addedbyme).subList(0, 3));
        assertEquals(View.GONE, shown(item(v, R.id.rv_addedbyme, 1), R.id.ll_waitforaprove));
        assertEquals(View.VISIBLE, shown(item(v, R.id.rv_addedbyme, 2), R.id.ll_waitforaprove));
    }

    @Test
    public void favouritesDropABookmarkRemovedInDetails() throws Exception {
        newUser();
        // Bookmarked on the server before the sync, so favourites opens with one row.
        post("/api/apois/4/bookmark/");
        sync();
        HomeActivity a = home();
        View v = tab(a, 3).getView();
        // Opening the row starts details for a result.
        click(item(v, R.id.rv_bookmarks, 0));
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        POIDetailsActivity d = Robolectric.buildActivity(POIDetailsActivity.class, r.intent).setup().get();
        // Removing the bookmark in details makes it set RESULT_OK.
        click(d.findViewById(R.id.ib_bookmark));
        waitFor(() -> shadowOf(d).getResultCode() == Activity.RESULT_OK);
        // Home, given that result, reloads favourites and shows the empty text.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, shown(v, R.id.tv_marknodata));
        assertEquals(List.of(), names(v, R.id.rv_bookmarks));
    }

    private static MyAccountFrag account(HomeActivity a) {
        MyAccountFrag f = (MyAccountFrag) tab(a, 4);
        // The account tab loads the profile from the server; its fields are read only after the
        // loading overlay has gone.
        waitFor(() -> shown(f.getView(), R.id.ll_loading) == View.GONE);
        return f;
    }

    private static DialogFragConfirm confirm(HomeActivity a) {
        // The save question is found by the tag HomeActivity shows it under.
        return (DialogFragConfirm) a.getSupportFragmentManager().findFragmentByTag(HomeActivity.class.getName());
    }

    @Test
    public void accountEditsSaveOnLeavingAndLoadAgain() throws Exception {
        newUser();
        HomeActivity a = home();
        MyAccountFrag f = account(a);
        View v = f.getView();
        assertEquals("Eva Lopes", ((TextView) v.findViewById(R.id.et_name)).getText().toString());
        ((TextView) v.findViewById(R.id.et_name)).setText("Eva Maria Lopes");
        ((TextView) v.findViewById(R.id.et_phone)).setText("934567890");
        click(v.findViewById(R.id.rb_male));
        click(v.findViewById(R.id.tv_bd));
        DatePickerDialog dpd = (DatePickerDialog) f.getChildFragmentManager().findFragmentByTag("Datepickerdialog");
        // Month 4 is May, so the field shows 17-05-1991.
        dpd.getOnDateSetListener().onDateSet(dpd, 1991, 4, 17);
        assertEquals("17-05-1991", ((TextView) v.findViewById(R.id.tv_bd)).getText().toString());
        click(v.findViewById(R.id.bt_chphoto));
        click(v.findViewById(R.id.fab_upload));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Request code 352 picks a photo; returning a bitmap in "data" stands for the picker's
        // reply.
        assertEquals(352, pick.requestCode & 0xffff);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // Leaving the tab with unsaved edits asks before switching.
        tab(a, 0);
        assertEquals("Save changes?", ((TextView) confirm(a).getDialog().findViewById(R.id.tv_title)).getText().toString());
        click(confirm(a).getDialog().findViewById(R.id.bt_ok));
        // OK saves the profile; after the save the account tab stays selected.
        waitFor(() -> !f.hasChanges());
        assertEquals(4, ((TabLayout) a.findViewById(R.id.tbl_mainmenu)).getSelectedTabPosition());
        assertTrue(frag(a) instanceof MyAccountFrag);
        // The server's profile now has a photo stored as a .jpg.
        assertTrue(post("/api/ausr/profile/").getString("a").endsWith(".jpg"));

        // A fresh home loads the saved values back from the server.
        View w = account(home()).getView();
        assertEquals("Eva Maria Lopes", ((TextView) w.findViewById(R.id.et_name)).getText().toString());
        assertEquals("934567890", ((TextView) w.findViewById(R.id.et_phone)).getText().toString());
        assertTrue(((RadioButton) w.findViewById(R.id.rb_male)).isChecked());
        assertEquals("17-05-1991", ((TextView) w.findViewById(R.id.tv_bd)).getText().toString());
    }

    @Test
    public void accountDiscardGoesToTargetTabEvenAfterAdd() throws Exception {
        signIn("ana@example.com", "ana12345");
        HomeActivity a = home();
        View v = account(a).getView();
        assertEquals("912345678", ((TextView) v.findViewById(R.id.et_phone)).getText().toString());
        // The expected date is formatted from the same instant with the JVM's default time zone,
        // so the check holds in any zone the tests run in.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date(631152000000L)),
                ((TextView) v.findViewById(R.id.tv_bd)).getText().toString());
        // The add tab opens AddPointActivity in between, and the target tab must still be honoured
        // later.
        tab(a, 2);
        assertEquals(AddPointActivity.class.getName(), started(a));
        ((TextView) v.findViewById(R.id.et_name)).setText("Someone Else");
        tab(a, 3);
        // Cancel discards the edit and switches to the tab that was asked for.
        click(confirm(a).getDialog().findViewById(R.id.bt_cancel));
        assertTrue(frag(a) instanceof FavortiesFrag);
        // The server still has the seeded last name, so nothing was sent.
        assertEquals("Silva", post("/api/ausr/profile/").getString("ln"));
    }

    @Test
    public void recreatedHomeDropsTheSaveQuestion() throws Exception {
        signIn("ana@example.com", "ana12345");
        // A controller is kept so the activity can be recreated later in the test.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ((TextView) account(c.get()).getView().findViewById(R.id.et_name)).setText("Someone Else");
        tab(c.get(), 0);
        // The save question is showing before the recreation.
        assertNotNull(confirm(c.get()));
        c.recreate();
        idle();
        // After recreation the question is gone, and no stale dialog stays attached.
        assertNull(confirm(c.get()));
    }
}
