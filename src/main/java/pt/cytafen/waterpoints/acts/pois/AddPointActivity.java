/*
 * Lets the user register a new water point and send it to the server. The location comes from
 * LocOnMapActivity (request 784), and photos come from the gallery (352) or the camera (458, after
 * the CAMERA permission request 351); onActivityResult routes each result by its request code. The
 * chosen coordinates, with -999 meaning unset, and the _pics list are the state shared between
 * these pickers and the save button. _pics is kept index-aligned with the thumbnails in
 * ll_picscontainer. Saving posts a JSON body plus the bitmaps through GeolocalAsyncTask; on
 * success the returned point is stored locally and the confirmation screen replaces this one.
 */
package pt.cytafen.waterpoints.acts.pois;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.CheckSessionActivity;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.GeoLocal;

public class AddPointActivity extends CheckSessionActivity {

    // Variables
    private GGGoogMapFragment mapFrag;
    /**
     * _topSwipe slides the photo action bar out and _bottomSwipe slides it in; their listeners set
     * the bar's visibility when each animation starts.
     */
    private Animation _bottomSwipe, _topSwipe;
    private LinearLayout ll_bottomactions, ll_picscontainer, ll_loading;
    /**
     * Entry i belongs to the i-th thumbnail added to ll_picscontainer. A deleted photo is set to
     * null rather than removed, so the indices stored in later delete buttons stay valid. The list
     * is handed to the upload task as it is.
     */
    private ArrayList<Bitmap> _pics;
    /**
     * File the camera app writes into: created by takephoto, then decoded, rotated and deleted in
     * onActivityResult for request 458.
     */
    private File tempPhotoPath;

    /**
     * -999 marks an unset coordinate, the same default LocOnMapActivity and onActivityResult use.
     * Because _coor_lon starts at -999, saving is refused until a location comes back from the map
     * picker.
     */
    private double _coor_lat, _coor_lon = -999;
    /**
     * Tinted marker bitmap built once in buildUI and reused by update_coords; it stays null if the
     * drawable cannot be loaded.
     */
    private BitmapDescriptor _placeIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this activity; its photo is read back from the kept path.
        if (savedInstanceState != null)
            tempPhotoPath = (File) savedInstanceState.getSerializable("tempPhotoPath");
        setContentView(R.layout.activity_addpoint);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putSerializable("tempPhotoPath", tempPhotoPath);
    }

    @Override
    protected void buildUI() {
        ll_bottomactions = findViewById(R.id.ll_bottomactions);
        ll_picscontainer = findViewById(R.id.ll_picscontainer);
        ll_loading = findViewById(R.id.ll_loading);
        // The loading overlay stays hidden until a save is posted and is hidden again when the
        // task finishes.
        ll_loading.setVisibility(View.GONE);

        // Back
        findViewById(R.id.bt_close).setOnClickListener(v -> {
            finish();
        });

        // Map
        mapFrag = (GGGoogMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.gg_mapfrag);
        if (mapFrag != null) {
            // Runs once the map exists: it frames a fixed bounding box given by two corner points.
            // A tap anywhere opens LocOnMapActivity with the current coordinates, which may still
            // be the -999 sentinels, under request 784.
            mapFrag.onMapReadyCallback(map -> {
                // LatLngBounds
                LatLngBounds.Builder mapBounds = new LatLngBounds.Builder();
                mapBounds.include(new LatLng(36.838268541, -9.52657060387));
                mapBounds.include(new LatLng(42.280468655, -6.3890876937));
                // Animate camera
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 0));

                // Add listener
                map.setOnMapClickListener(poi -> {
                    // Criar intent
                    Intent locmapIntent = new Intent(getApplicationContext(), LocOnMapActivity.class)
                            .putExtra(LocOnMapActivity.EXTRAKEY_LAT, _coor_lat)
                            .putExtra(LocOnMapActivity.EXTRAKEY_LON, _coor_lon);
                    // Começar nova activity
                    startActivityForResult(locmapIntent, 784);
                });
            });
        }


        // Icon
        float scale = 1f;
        Drawable mapdrawableIcon = ContextCompat.getDrawable(this, R.drawable.ic_place);
        if (mapdrawableIcon != null) {
            // Bounds must be set before draw, or the drawable paints into an empty rectangle; with
            // scale 1 they equal the intrinsic size.
            mapdrawableIcon.setBounds(0, 0, (int) (mapdrawableIcon.getIntrinsicWidth() * scale),
                    (int) (mapdrawableIcon.getIntrinsicHeight() * scale));
            // Filter
            mapdrawableIcon.setColorFilter(ContextCompat.getColor(this, R.color.fwcolor_primary),
                    PorterDuff.Mode.SRC_ATOP);

            // A marker icon needs a bitmap, so the tinted drawable (SRC_ATOP recolours only its
            // opaque pixels) is rasterised onto a canvas of its intrinsic size.
            Bitmap bitmap = Bitmap.createBitmap(mapdrawableIcon.getIntrinsicWidth(),
                    mapdrawableIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mapdrawableIcon.draw(canvas);
            _placeIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
        }


        // Listeners - choose a picture from library
        findViewById(R.id.fab_upload).setOnClickListener(v -> {
            Intent getPictureIntent = new Intent(Intent.ACTION_PICK);
            getPictureIntent.setType("image/*");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                getPictureIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            // The action bar is hidden before leaving; the picked image comes back in
            // onActivityResult under request 352.
            ll_bottomactions.startAnimation(_topSwipe);
            startActivityForResult(getPictureIntent, 352);
        });

        // Listeners - take a picture
        findViewById(R.id.fab_takephoto).setOnClickListener(v -> {
            ll_bottomactions.startAnimation(_topSwipe);
            // Either takes the photo at once or waits for onRequestPermissionsResult when the
            // permission must first be asked for.
            check_camara_permissions();
        });

        // ADD PHOTO
        findViewById(R.id.bt_addphoto).setOnClickListener(v -> {
            // Skipping the slide-in when the bar is already visible keeps a second tap from
            // replaying the animation.
            if (ll_bottomactions.getVisibility() != View.VISIBLE)
                ll_bottomactions.startAnimation(_bottomSwipe);
        });

        // Animations
        _bottomSwipe = AnimationUtils.loadAnimation(this, R.anim.bottom_swipe_bootom2top);
        // These are loaded after the click listeners that use them, which is fine because those
        // listeners only run after buildUI has returned.
        _topSwipe = AnimationUtils.loadAnimation(this, R.anim.bootom_swipe_top2bottom);
        // Top 2 bottom listener
        _topSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The bar counts as hidden as soon as hiding starts, so dispatchTouchEvent does
                // not restart the slide-out on further touches and bt_addphoto may slide it in
                // again.
                ll_bottomactions.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished animation releases the view from its animated state; its
                // visibility was already set when the animation started.
                ll_bottomactions.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Bottom 2 top listener
        _bottomSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the bar is drawn while it slides in and
                // dispatchTouchEvent starts treating outside touches as dismissals.
                ll_bottomactions.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ll_bottomactions.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // OTHER FIELDS
        EditText et_nome = findViewById(R.id.et_nome);
        final EditText et_descr = findViewById(R.id.et_descr);
        final EditText et_address = findViewById(R.id.et_address);
        final RadioGroup rg_prop = findViewById(R.id.rg_prop);
        // Name Listener
        et_nome.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the name restores the normal background that the save button swaps
                // for the error shape when the name is blank.
                et_nome.setBackgroundResource(R.drawable.shape_textview_back);
            }
        });


        // Save
        findViewById(R.id.bt_save).setOnClickListener(v -> {
            // Checks run in order (a location, a non-blank name, a potability choice); the first
            // failure shows its message and nothing is posted.
            if (_coor_lat != -999 && _coor_lon != -999) {
                if (!et_nome.getText().toString().trim().equals("")) {
                    // -1 means no radio button is checked.
                    int selected = rg_prop.getCheckedRadioButtonId();
                    if (selected != -1) {
                        // Add to string
                        JSONObject results2post = new JSONObject();
                        try {
                            results2post.put("lat", _coor_lat);
                            results2post.put("lon", _coor_lon);
                            // Body keys: lat and lon, p for potability, and a, n and d for the
                            // trimmed address, name and description. Any checked button other than
                            // the two named ones maps to unknown potability.
                            if (selected == R.id.rb_potavel)
                                results2post.put("p", GeoLocal.WATERPOINT_POTABLE_TRUE);
                            else if (selected == R.id.rb_pnaootavel)
                                results2post.put("p", GeoLocal.WATERPOINT_POTABLE_FALSE);
                            else
                                results2post.put("p", GeoLocal.WATERPOINT_POTABLE_UKNOWN);
                            results2post.put("a", et_address.getText().toString().trim());
                            results2post.put("n", et_nome.getText().toString().trim());
                            results2post.put("d", et_descr.getText().toString().trim());
                        } catch (JSONException e) {
                            // The error is only logged; the post still goes out with whichever
                            // fields were put before the failure.
                            GGLogger.log_exception(this.getClass(), e);
                        }
                        // Check pictures
                        if (_pics == null)
                            _pics = new ArrayList<>();

                        // Loading init
                        ll_loading.setVisibility(View.VISIBLE);
                        // Receives this activity and the picture list; deleted photos are still
                        // present in the list as null entries.
                        GeolocalAsyncTask pr = new GeolocalAsyncTask(
                                new GGAsyncTaskListener_v2() {
                                    @Override
                                    public void updateMessage(String message) {
                                    }

                                    @Override
                                    public void onFinishedTask(GGAsyncTaskResult result) {
                                        ll_loading.setVisibility(View.GONE);
                                        // A missing connection gets the network message. Any other
                                        // non-success status, or a success whose data cannot be
                                        // inserted, gets the check-values message.
                                        if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION))
                                            FWAppUtils.showError(getApplicationContext(), et_nome, R.string.generic_network_error);
                                        else {
                                            boolean showerror = true;
                                            if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                                                // Success
                                                showerror = false;
                                                try {
                                                    // Insert into local database
                                                    GeoLocalDB localdb = new GeoLocalDB(getApplicationContext(), 2);
                                                    try {
                                                        // The server's returned object is what is stored,
                                                        // not the posted body. The finally block closes the
                                                        // database even when the insert or the cast throws.
                                                        localdb.insertPOI((JSONObject) result.getData(), false, -1);
                                                    } finally {
                                                        localdb.close();
                                                    }
                                                    // Start ok activty
                                                    startActivity(new Intent(getApplicationContext(), AddPointConfirmActivity.class));
                                                    // Finishing here means Back from the confirmation
                                                    // screen does not return to the filled-in form.
                                                    finish();
                                                } catch (JSONException e) {
                                                    GGLogger.log_exception(getClass(), e);
                                                    // startActivity and finish were skipped by the
                                                    // exception, so the form stays open with an error
                                                    // shown.
                                                    showerror = true;
                                                }
                                            }
                                            // Show error?
                                            if (showerror)
                                                FWAppUtils.showError(getApplicationContext(), et_nome, R.string.generic_checkinsertedvalues);
                                        }
                                    }
                                }, this, _pics);
                        // Posts to the add-water-point endpoint with JSON format and the app's
                        // language in the query; the body is the JSON text built above.
                        pr.execute(GeolocalAsyncTask.ACTION_POSTJSON, "/api/apois/addwaterpoint/" + "?format=json&lang=" + FWAppUtils.getLanguage(AddPointActivity.this),
                                results2post.toString());

                    } else
                        // Not Selected
                        FWAppUtils.showError(getApplicationContext(), et_nome, R.string.addpoint_msutchoose_potable);
                } else {
                    // No name
                    et_nome.setBackgroundResource(R.drawable.shape_textview_backerror);
                }
            } else {
                // Missing coords
                FWAppUtils.showError(getApplicationContext(), et_nome, R.string.addpoint_msutchoose_loc);
            }
        });

    }


    /**
     * While the action bar is visible, any touch outside its on-screen rectangle starts the
     * slide-out. The touch is still dispatched normally, so it also reaches whatever it landed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ll_bottomactions != null) { // clicked OUTSIDE views
            if (ll_bottomactions.getVisibility() == View.VISIBLE) {

                Rect outRect = new Rect();
                // Screen coordinates, matching getRawX and getRawY; a touch on the bar's own
                // buttons falls inside and does not dismiss it.
                ll_bottomactions.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    ll_bottomactions.startAnimation(_topSwipe);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only RESULT_OK is handled. 352 adds a gallery image, 458 decodes the camera's file, and 784
     * takes the coordinates chosen on the map. The parent is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result Code ok
        if (resultCode == RESULT_OK) {

            // gallery
            if (requestCode == 352) {
                if (data != null) {
                    try {
                        // Loads the full-size image from the returned content URI; an unreadable
                        // image is logged and nothing is attached.
                        add_photo_attach(MediaStore.Images.Media
                                .getBitmap(this.getContentResolver(), data.getData()));
                    } catch (IOException e) {
                        GGLogger.log_exception(this.getClass(), e);
                    }
                }
                // camera
            } else if (requestCode == 458) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoPath.getPath());
                    // Null when the camera app returned without writing the file.
                    if (bitmap == null) throw new IOException("No photo in " + tempPhotoPath);
                    ExifInterface ei = new ExifInterface(tempPhotoPath.getAbsolutePath());
                    // A missing orientation tag counts as normal. Orientations not listed below,
                    // such as the mirrored ones, leave rotation at 0.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotation = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = 270;
                            break;
                    }
                    // Create Matrix
                    Matrix matrix = new Matrix();
                    // For example, a 4000x3000 photo tagged ROTATE_90 is rotated 90 degrees and
                    // comes out 3000x4000 upright; rotation 0 gives an unrotated copy.
                    matrix.postRotate(rotation);
                    // Create new Bitmap
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // Create thumbnail
                    add_photo_attach(rotatedBitmap);
                } catch (IOException e) {
                    GGLogger.log_exception(this.getClass(), e);
                }
                // The photo is kept as a bitmap; its temp file is no longer needed.
                tempPhotoPath.delete();

                // LOCATION CHOSEN ON MAP
            } else if (requestCode == 784) {
                if (data != null) {
                    // A missing extra gives -999, and update_coords then only clears the map.
                    _coor_lat = data.getDoubleExtra(LocOnMapActivity.EXTRAKEY_LAT, -999);
                    _coor_lon = data.getDoubleExtra(LocOnMapActivity.EXTRAKEY_LON, -999);
                    update_coords();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data); // on activity result - parent
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // CAMERA
        if (requestCode == 351) {
            // An empty grantResults, as when the request is cancelled, counts as a denial: no
            // photo is taken and the parent handles the result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takephoto();
            else
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * add a new photos to the list
     */
    private void add_photo_attach(Bitmap bitmap) {

        // A null bitmap is logged and not added, so _pics and the thumbnail row never get out of
        // step.
        if (bitmap == null)
            GGLogger.log_e(this.getClass().getName(), "photo is null");
        else {

            if (_pics == null)
                _pics = new ArrayList<>();
            // Add to pictures
            _pics.add(bitmap);
            // Create a thumbnail
            cretaeThundnail(bitmap);
        }
    }

    /**
     * Adds a thumbnail with a delete button. The button's tag is the child count before addView,
     * which is the index the new item takes. Deleting hides the view and nulls the same index in
     * _pics instead of removing either, so other tags keep pointing at the right entries. For
     * example, with photos tagged 0, 1 and 2, deleting 1 leaves _pics as [a, null, c], and tag 2
     * still reaches c. A null bitmap still adds a hidden item, keeping the index sequence.
     */
    private void cretaeThundnail(Bitmap bitmap) {
        // Inflate layout
        RelativeLayout myrelativeLayout = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.inflate_pictureitem, ll_picscontainer, false);

        // bitmap cannot be null in this particular situation
        if (bitmap == null) {
            // Invisible Iamgeview
            myrelativeLayout.setVisibility(View.GONE);
        } else {
            ImageView iv_pic = myrelativeLayout.findViewById(R.id.iv_pic);
            iv_pic.setImageBitmap(bitmap);
            // Image button delete
            ImageButton imageButton = myrelativeLayout.findViewById(R.id.ib_delete);
            imageButton.setTag(ll_picscontainer.getChildCount());
            imageButton.setOnClickListener(v -> {

                int key = (Integer) v.getTag();

                // get RelativeLayout and hide it
                ll_picscontainer.getChildAt(key).setVisibility(View.GONE);

                // Set null array object
                _pics.set(key, null);
            });
        }
        // And to linearlayout
        ll_picscontainer.addView(myrelativeLayout);
    }

    /**
     * Shows the chosen location on the map
     */
    private void update_coords() {

        // Wait for map
        mapFrag.onMapReadyCallback(map -> {
            // Clean map
            map.clear();

            // The map is cleared first so at most one marker, the latest choice, is shown, centred
            // at zoom 14; with a sentinel coordinate the map is only cleared.
            if (_coor_lat != -999 && _coor_lon != -999) {
                // Add a marker image to given coordinats
                MarkerOptions omd = new MarkerOptions().position(new LatLng(_coor_lat, _coor_lon)).icon(_placeIcon);
                // Add to map
                map.addMarker(omd);
                // Move center point
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(omd.getPosition(), 14));
            }
        });
    }

    /**
     * Verify permission for camera take picture
     */
    private void check_camara_permissions() {

        // From API 23 the CAMERA permission must be granted at run time. If it is missing, it is
        // requested with code 351 and the answer arrives in onRequestPermissionsResult; older
        // versions go straight to takephoto.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // >= api 23

            GGLogger.log_i(getClass().getName(), "Request user permisson for CAMERA and WRITE_EXTERNAL_STORAGE");
            // Check if permission is granted
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                // Request permission
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        351);
                // Wait for response <<<
            } else {
                // Permission has already been granted
                GGLogger.log_i(getClass().getName(), "Permission for CAMERA granted");
                takephoto();
            }
            // api < 23
        } else
            takephoto();
    }

    /**
     * Creates an empty JPEG in the app's external Pictures folder, named from the fw_ prefix and
     * the current time (createTempFile adds its own suffix). The camera gets a FileProvider URI
     * for it and writes the full-size image there; the result returns under request 458. The
     * authority string must match a FileProvider declared for the app. If the file cannot be
     * created, the error is logged and no camera is started.
     */
    private void takephoto() {
        // Generate a temp file for the photo
        String filename = "fw_" + Calendar.getInstance().getTimeInMillis();
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        try {
            tempPhotoPath = File.createTempFile(filename, ".jpg", storageDir);
            // Get URI from provider ***
            Uri uriImg = FileProvider.getUriForFile(this,
                    "pt.cytafen.waterpoints.fileprovider", tempPhotoPath);
            // ** Create the intent
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uriImg);
            startActivityForResult(takePictureIntent, 458);
        } catch (IOException e) {
            GGLogger.log_exception(this.getClass(), e);
        }
    }

}
