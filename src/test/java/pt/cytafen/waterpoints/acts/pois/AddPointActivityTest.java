/*
 * Exercises the add-point screen. The tests cover picking a location on a separate map screen,
 * validation messages in order (location, name, potability), adding gallery and camera pictures,
 * and saving. After the save, the point is read back from the local GeoLocalDB. map() gets the
 * GoogleMap through the GGGoogMapFragment ready callback, and jpeg() produces a small valid JPEG
 * for the content resolver and the camera output file. Further tests cover a camera result that
 * arrives after the screen is recreated, pressing OK before the map settles, and opening the
 * screen without a session.
 */
package pt.cytafen.waterpoints.acts.pois;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.HomeActivity;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;

public class AddPointActivityTest extends AppTestBase {

    static GoogleMap map(Activity a) {
        // A one-element array lets the callback lambda hand out the map, since a lambda can only
        // capture effectively final locals.
        GoogleMap[] m = new GoogleMap[1];
        ((GGGoogMapFragment) ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.gg_mapfrag)).onMapReadyCallback(x -> m[0] = x);
        waitFor(() -> m[0] != null);
        return m[0];
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 6 bitmap compressed as JPEG at quality 90 gives real image bytes without any
        // file on disk.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static boolean marked(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.shape_textview_backerror;
    }

    private static void save(AddPointActivity a, int msg) {
        click(a.findViewById(R.id.bt_save));
        if (msg != 0) assertTrue(texts(a.getWindow().getDecorView()).contains(a.getString(msg)));
        // messageGone runs even when msg is 0, so each save leaves no message behind for the next
        // step.
        messageGone();
    }

    @Test
    public void addPointWithPickedLocationAndPhotos() throws Exception {
        signIn("ana@example.com", "ana12345");
        sync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tbl_mainmenu)).getTabAt(2).select();
        AddPointActivity a = next(home, AddPointActivity.class);
        // With no location chosen, the first save reports the missing location before anything
        // else.
        save(a, R.string.addpoint_msutchoose_loc);
        // location picked on the map screen: its centre once the camera settles
        map(a).tapMap(new LatLng(1, 1));
        LocOnMapActivity loc = next(a, LocOnMapActivity.class);
        GoogleMap lm = map(loc);
        // The camera is moved to 39.5, -8.25 and settled so that OK returns that centre; the
        // marker longitude -8.25 and the stored latitude 39.5 later confirm the round trip.
        lm.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.5, -8.25)));
        lm.settleCamera();
        click(loc.findViewById(R.id.bt_ok));
        assertTrue(loc.isFinishing());
        // Robolectric does not pass results between activities by itself, so the location screen's
        // result code and intent are handed to the form here.
        shadowOf(a).receiveResult(loc.getIntent(), shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
        waitFor(() -> true);
        assertEquals(1, map(a).getMarkers().size());
        assertEquals(-8.25, map(a).getMarkers().get(0).getPosition().longitude, 1e-9);
        save(a, 0);
        // A save with a location but no name marks the name field instead of showing a message.
        assertTrue(marked(a.findViewById(R.id.et_nome)));
        String name = "Fonte " + System.nanoTime();
        ((android.widget.EditText) a.findViewById(R.id.et_nome)).setText(name);
        save(a, R.string.addpoint_msutchoose_potable);
        // a picture from the gallery, then one from the camera; the first is removed
        click(a.findViewById(R.id.bt_addphoto));
        click(a.findViewById(R.id.fab_upload));
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The gallery is reached through an ACTION_PICK intent, answered with a content uri whose
        // bytes are registered with the shadow content resolver.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri img = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(img, new ByteArrayInputStream(jpeg()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(img));
        click(a.findViewById(R.id.fab_takephoto));
        Intent cam = shadowOf(a).getNextStartedActivity();
        // The screen chooses the camera output uri itself; the test writes the JPEG to the file
        // with that last path segment in the app's pictures directory, then replies RESULT_OK with
        // null data, because the picture is read from that file.
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()))) {
            f.write(jpeg());
        }
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        ViewGroup pics = a.findViewById(R.id.ll_picscontainer);
        assertEquals(2, pics.getChildCount());
        click(pics.getChildAt(0).findViewById(R.id.ib_delete));
        // The deleted gallery picture stays as child 0 but is hidden with GONE.
        assertEquals(View.GONE, pics.getChildAt(0).getVisibility());
        click(a.findViewById(R.id.rb_potavel));
        save(a, 0);
        waitFor(a::isFinishing);
        next(a, AddPointConfirmActivity.class);
        // One picture is expected, the camera one, because the gallery picture was deleted; the
        // same count after a sync shows the sync neither drops nor duplicates it.
        assertEquals(1, addedByMe(name));
        sync();
        assertEquals(1, addedByMe(name));
    }

    /** Pictures of the point with this name among the ones added by me; fails if absent or public. */
    private static int addedByMe(String name) throws Exception {
        // The check relies on cursor columns by position: 2 is the name, 4 a JSON array of
        // pictures, 5 the latitude, and 15 must hold 0.
        Cursor c = new GeoLocalDB(context(), 1).getAddedByMe();
        while (c.moveToNext())
            if (c.getString(2).equals(name)) {
                assertEquals(0, c.getInt(15));
                assertEquals(39.5, c.getDouble(5), 1e-9);
                return new JSONArray(c.getString(4)).length();
            }
        fail("not stored: " + name);
        // fail throws, so this return only satisfies the compiler.
        return -1;
    }

    @Test
    public void cameraPhotoArrivesAfterRecreation() throws Exception {
        signIn("ana@example.com", "ana12345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ActivityController<AddPointActivity> c = Robolectric.buildActivity(AddPointActivity.class).setup();
        click(c.get().findViewById(R.id.fab_takephoto));
        Uri out = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(new File(c.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()))) {
            f.write(jpeg());
        }
        // the screen is recreated while the camera app is open
        c.recreate();
        c.get().onActivityResult(458, Activity.RESULT_OK, null);
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.ll_picscontainer)).getChildCount());
    }

    @Test
    public void locationOkBeforeTheMapSettlesWaitsForIt() {
        LocOnMapActivity loc = Robolectric.buildActivity(LocOnMapActivity.class).create().get();
        // performClick is used before the map settles; OK must not finish the screen yet.
        loc.findViewById(R.id.bt_ok).performClick();
        assertFalse(loc.isFinishing());
        waitFor(() -> true);
        click(loc.findViewById(R.id.bt_ok));
        assertEquals(Activity.RESULT_OK, shadowOf(loc).getResultCode());
        // After the map settles, OK finishes with RESULT_OK and a latitude near 39.5594, to within
        // 0.001.
        assertEquals(39.5594, shadowOf(loc).getResultIntent().getDoubleExtra(LocOnMapActivity.EXTRAKEY_LAT, 0), 1e-3);
    }

    @Test
    public void addPointWithoutSessionShowsOverlay() {
        // No sign-in here, so the add-point screen opened from home must show its need-session
        // overlay.
        sync();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> true);
        click(home.findViewById(R.id.bt_addpoi));
        AddPointActivity a = next(home, AddPointActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_needsesstion).getVisibility());
    }
}
