/*
 * Loads a user profile from the server, shows it for editing, and sends the edits back together
 * with an optional new avatar bitmap. buildUI finds the views, wires the photo-source panel and
 * the date picker, and starts loadprofile, whose callback fills the fields before attaching the
 * change listeners. dataHasChange is the shared dirty flag: edits, photo results and the date
 * picker set it, hasChanges exposes it, and a successful saveChanges or discargChanges clears it.
 * A new photo comes either from the camera, through a temp file that
 * downscaleToMaxAllowedDimension rescales and crops, or from the gallery picker's returned bitmap.
 */
package pt.cytafen.waterpoints.frags.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.frags.CheckSessionFrag;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;

public class MyAccountFrag extends CheckSessionFrag implements DatePickerDialog.OnDateSetListener {

    private TextView tv_bd, tv_email;
    private EditText et_name, et_phone;
    private ImageView iv_pic;
    /**
     * Birth date; null until the profile provides one or the picker sets it, and saveChanges sends
     * it only when set.
     */
    private Calendar bdate;
    /**
     * 0 means unset, 1 matches rb_female and 2 matches rb_male; a value of 0 is left out of the
     * saved data.
     */
    private int gender = 0;
    private RadioGroup rg_gender;
    private LinearLayout ll_bottomactions, ll_loading;
    private boolean dataHasChange = false;
    private Animation _bottomSwipe, _topSwipe;

    /**
     * Pending avatar from camera or gallery; saveChanges uploads it when not null.
     */
    private Bitmap _newPhoto;
    /**
     * Camera output file, created by takephoto and deleted after onActivityResult has tried to
     * read it.
     */
    private File tempPhotoPath;
    private JSONObject profileInfo;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return getRootView(R.layout.fragment_myaccount, inflater, container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 458 pairs with takephoto's camera intent and 352 with try_selectpicture's
        // gallery intent; a cancelled result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 458:
                    try {
                        // Without the temp file there is nothing to decode, and this early return
                        // also skips the delete below.
                        if (tempPhotoPath == null) {
                            GGLogger.log_e(getClass().getName(), "!!! photo path file is NULL !!!");
                            return;
                        }
                        // A failed decode throws IOException, so the previous photo and the dirty
                        // flag stay unchanged, while the file is still deleted.
                        _newPhoto = downscaleToMaxAllowedDimension();
                        iv_pic.setImageBitmap(_newPhoto);
                        dataHasChange = true;
                    } catch (IOException e) {
                        GGLogger.log_exception(getClass(), e);
                    }
                    // The photo is kept as a bitmap; its temp file is no longer needed.
                    tempPhotoPath.delete();
                    break;
                case 352:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // The picker was asked for return-data, so the cropped image comes
                            // back as a Bitmap under the "data" extra rather than as a URI.
                            _newPhoto = extras.getParcelable("data");
                            iv_pic.setImageBitmap(_newPhoto);
                            dataHasChange = true;
                        } else {
                            GGLogger.log_e(getClass().getName(), "Result for photo selection error: IntentData is null!!!!!");
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void buildUI(){
        iv_pic = childView.findViewById(R.id.iv_userpic);
        et_name = childView.findViewById(R.id.et_name);
        et_phone = childView.findViewById(R.id.et_phone);
        rg_gender = childView.findViewById(R.id.rg_gender);
        tv_email = childView.findViewById(R.id.tv_email);
        tv_bd = childView.findViewById(R.id.tv_bd);
        ll_loading = childView.findViewById(R.id.ll_loading);
        View mainCont = childView.findViewById(R.id.sv_cont);
        childView.findViewById(R.id.bt_chphoto).setOnClickListener(v -> {
            // The photo-source panel slides in only when it is not already showing.
            if (ll_bottomactions.getVisibility() != View.VISIBLE) {
                ll_bottomactions.startAnimation(_bottomSwipe);
            }
        });

        tv_bd.setOnClickListener(v -> {
            DatePickerDialog dpd;
            // Without a known birth date the picker opens on its default date; otherwise it opens
            // on the stored one.
            if (bdate == null) {
                dpd = DatePickerDialog.newInstance(MyAccountFrag.this);
            } else {
                dpd = DatePickerDialog.newInstance(MyAccountFrag.this, bdate);
            }
            dpd.show(getChildFragmentManager(), "Datepickerdialog");
        });
        // Raw screen coordinates are compared with the panel's global visible rectangle, so a
        // touch outside the open panel slides it away; returning false lets the scroll view still
        // handle the touch.
        mainCont.setOnTouchListener((view, motionEvent) -> {
            if (ll_bottomactions.getVisibility() == View.VISIBLE) {
                Rect outRect = new Rect();
                ll_bottomactions.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    ll_bottomactions.startAnimation(_topSwipe);
                }
            }
            view.performClick();
            return false;
        });
        // The listeners above read ll_bottomactions and the animations only when a click or touch
        // happens, after they are assigned below.
        loadprofile();
        ll_bottomactions = childView.findViewById(R.id.ll_bottomactions);
        _bottomSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_swipe_bootom2top);
        _topSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.bootom_swipe_top2bottom);
        _topSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { ll_bottomactions.setVisibility(View.INVISIBLE); }
            @Override
            public void onAnimationEnd(Animation animation) { ll_bottomactions.clearAnimation(); }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        _bottomSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { ll_bottomactions.setVisibility(View.VISIBLE); }
            @Override
            public void onAnimationEnd(Animation animation) { ll_bottomactions.clearAnimation(); }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // Both photo buttons slide the panel away before starting their own flow.
        childView.findViewById(R.id.fab_takephoto).setOnClickListener(v -> {
            ll_bottomactions.startAnimation(_topSwipe);
            check_camara_permissions();
        });
        childView.findViewById(R.id.fab_upload).setOnClickListener(v -> {
            ll_bottomactions.startAnimation(_topSwipe);
            try_selectpicture();
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        // Only a granted result for the camera request 351 opens the camera; a denial or any other
        // code goes to the superclass and no photo is taken.
        if (requestCode == 351 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takephoto();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void try_selectpicture() {
        Intent galery = new Intent(Intent.ACTION_PICK);
        // Filter to show only images, using the image MIME data type.
        galery.setType("image/*");
        // These crop extras ask the picker for a square 200 by 200 result returned inline; a
        // picker that returns no extras ends in the error log in onActivityResult.
        galery.putExtra("crop", "true");
        galery.putExtra("outputX", 200);
        galery.putExtra("outputY", 200);
        galery.putExtra("aspectX", 1);
        galery.putExtra("aspectY", 1);
        galery.putExtra("scale", true);
        galery.putExtra("return-data", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            galery.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        }
        startActivityForResult(galery, 352);
    }

    private void loadprofile() {
        ll_loading.setVisibility(View.VISIBLE);
        // The callback hides the spinner first; on a failed request the fields stay empty and no
        // change listeners are attached.
        GeolocalAsyncTask gTask = new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                ll_loading.setVisibility(View.GONE);
                if (!result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                    FWAppUtils.showError(getActivity(), iv_pic, R.string.generic_network_error);
                    return;
                }
                profileInfo = (JSONObject)result.getData();
                try {
                    // The "fn" and "ln" values are joined with one space into a single name field,
                    // which saveChanges splits again at the first space.
                    et_name.setText(profileInfo.getString("fn") + " " + profileInfo.getString("ln"));
                    et_phone.setText(profileInfo.isNull("p") ? "" : profileInfo.getString("p"));
                    tv_email.setText(profileInfo.getString("e"));
                    if (!profileInfo.isNull("a")) {
                        // NO_CACHE and NO_STORE make Picasso skip its memory cache on both read
                        // and write, so each load fetches the avatar again.
                        Picasso.get().load(GeolocalAsyncTask.getPicURL(profileInfo.getString("a"))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(iv_pic);
                    }
                    if (!profileInfo.isNull("g")) {
                        gender = profileInfo.getInt("g");
                    }
                    if (!profileInfo.isNull("b")) {
                        bdate = Calendar.getInstance();
                        // "b" is in seconds; multiplying by 1000 gives the milliseconds Calendar
                        // expects, and saveChanges divides by 1000 again.
                        bdate.setTimeInMillis(1000 * profileInfo.getLong("b"));
                        tv_bd.setText(GGDateTimeUtils.getFormatedDateTime("dd-MM-yyyy", bdate.getTime()));
                        tv_bd.setTextColor(Color.BLACK);
                    }
                    // Set Gender
                    if (gender == 1) {
                        rg_gender.check(R.id.rb_female);
                    } else if (gender == 2) {
                        rg_gender.check(R.id.rb_male);
                    }

                } catch (JSONException e) {
                    GGLogger.log_exception(getClass(), e);
                }
                // Listeners are added after the fields are filled so the loaded values do not mark
                // the form as changed; editing the name also clears the error background that
                // saveChanges may have set.
                et_name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    @Override
                    public void afterTextChanged(Editable s) {
                        dataHasChange = true;
                        et_name.setBackgroundResource(R.drawable.shape_specialedittext_back);
                    }
                });
                et_phone.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    @Override
                    public void afterTextChanged(Editable s) {
                        dataHasChange = true;
                    }
                });

                // Any checked button other than rb_female counts as gender 2.
                rg_gender.setOnCheckedChangeListener((group, checkedId) -> {
                    dataHasChange = true;
                    if (checkedId == R.id.rb_female) {
                        gender = 1;
                    } else {
                        gender = 2;
                    }
                });
            }

            @Override
            public void updateMessage(String message) {

            }
        }, getActivity());

        gTask.execute(GeolocalAsyncTask.ACTION_POSTJSON, "/api/ausr/profile/", "");
    }

    /**
     * Clears only the dirty flag; field contents and a pending photo stay as they are.
     */
    public void discargChanges() {
        dataHasChange = false;
    }
    public boolean hasChanges() {
        return dataHasChange;
    }

    /**
     * Checks the name, builds the JSON payload and uploads it with any pending photo; a blank name
     * only marks the field in error and sends nothing.
     */
    public void saveChanges(){
        JSONObject data = new JSONObject();
        try {
            if (et_name.getText().toString().trim().equals("")) {
                et_name.setBackgroundResource(R.drawable.shape_specialedittext_backerror);
                return;
            }
            // Splits at the first space only: "Ana Maria Silva" gives "fn" = "Ana" and "ln" =
            // "Maria Silva", and a single word gives an empty "ln".
            String[] names = et_name.getText().toString().trim().split(" ", 2);
            data.put("fn", names[0].trim());
            data.put("ln", names.length>1 ? names[1].trim() : "");
            data.put("p", et_phone.getText().toString().trim());
            if (gender!=0) {
                data.put("g", gender);
            }
            if (bdate != null) {
                data.put("b", bdate.getTimeInMillis() / 1000);
            }
            // The list stays empty when no new photo was chosen.
            ArrayList<Bitmap> imgs = new ArrayList<>();
            if (_newPhoto != null) {
                imgs.add(_newPhoto);
            }
            ll_loading.setVisibility(View.VISIBLE);
            GeolocalAsyncTask aTask = new GeolocalAsyncTask(new GGAsyncTaskListener_v2(){
                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    ll_loading.setVisibility(View.GONE);
                    // Only ERROR_NO_CONECTION and ERROR count as failures; any other status shows
                    // success and clears the dirty flag.
                    if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)) {
                        FWAppUtils.showError(getActivity(), tv_email, R.string.generic_network_error);
                        return;
                    }
                    if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR)) {
                        FWAppUtils.showError(getActivity(), tv_email, R.string.account_save_error);
                        return;
                    }
                    FWAppUtils.showSuccess(getContext(), tv_email, R.string.account_save_success);
                    dataHasChange = false;
                }

                @Override
                public void updateMessage(String message) {

                }
            }, getActivity(), imgs);
            aTask.execute(GeolocalAsyncTask.ACTION_EDITPROFILE, data.toString());
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
        }
    }

    private void check_camara_permissions() {
        FragmentActivity activity = getActivity();
        // Below Android M there are no runtime permissions, so the camera starts directly; a null
        // activity also falls through to takephoto, which then does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            GGLogger.log_i(getClass().getName(), "Request user permisson for CAMERA and WRITE_EXTERNAL_STORAGE");
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The result of the request arrives in onRequestPermissionsResult
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 351);
                return;
            } else {
                GGLogger.log_i(getClass().getName(), "Permission for CAMERA granted");
                takephoto();
            }
        } else {
            takephoto();
        }
    }

    private void takephoto() {
        Activity activity = getActivity();
        if (activity != null) {
            // Continue only if the File was successfully created
            try {
                // The file goes in the app's own external pictures directory, and the FileProvider
                // authority must match a provider declared for the app so the camera app can write
                // through the URI.
                tempPhotoPath = File.createTempFile("fw_avatar", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Uri photoURI = FileProvider.getUriForFile(activity, "pt.cytafen.waterpoints.fileprovider", tempPhotoPath);

                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The camera writes the full-size image into that file, and the result arrives in
                // onActivityResult under 458.
                startActivityForResult(takePicture, 458);
            } catch (IOException e) {
                GGLogger.log_exception(getClass(), e);
            }
        }
    }

    /**
     * Decodes the camera file, scales it so its shorter side is 200 px, then crops the central 200
     * by 200 square and rotates it by the EXIF orientation. For example, 4000×3000 scales to
     * 266×200 and the crop starts at x = 133 − 100 = 33, y = 100 − 100 = 0.
     */
    private Bitmap downscaleToMaxAllowedDimension() throws IOException {
        ExifInterface exif = new ExifInterface(tempPhotoPath.getAbsolutePath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotationAngle = 0;
        // Only the three plain rotations are handled; mirrored or unknown orientations keep an
        // angle of 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
        }
        Bitmap sourceBitmap = BitmapFactory.decodeFile(tempPhotoPath.getPath());
        // Null when the camera app returned without writing the file.
        if (sourceBitmap == null) throw new IOException("No photo in " + tempPhotoPath);
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        // Scale so that the shorter side becomes 200
        int newheight = (width > height) ? 200 : (height * 200 / width);
        int newwidth = (width > height) ? (width * 200 / height) : 200;
        sourceBitmap =  Bitmap.createScaledBitmap(sourceBitmap, newwidth, newheight, false);

        // Do the crop
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);
        // The crop window is centred and the matrix rotates only that 200 by 200 region, so the
        // result stays square at any of the angles.
        return Bitmap.createBitmap(sourceBitmap, sourceBitmap.getWidth()/2 - 100, sourceBitmap.getHeight()/2 - 100, 200, 200, matrix, true);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Any date choice marks the form changed, even if it is the same date.
        dataHasChange = true;
        // A new Calendar starts at midnight so only the picked day counts; an existing one keeps
        // the time of day from the loaded value.
        if (bdate==null) {
            bdate = Calendar.getInstance();
            bdate.set(Calendar.HOUR_OF_DAY,0);
            bdate.set(Calendar.MINUTE,0);
            bdate.set(Calendar.SECOND,0);
            bdate.set(Calendar.MILLISECOND,0);
        }
        bdate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        bdate.set(Calendar.MONTH, monthOfYear);
        bdate.set(Calendar.YEAR, year);
        tv_bd.setText(GGDateTimeUtils.getFormatedDateTime("dd-MM-yyyy", bdate.getTime()));
        tv_bd.setTextColor(Color.BLACK);
    }
}
