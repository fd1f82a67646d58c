/*
 * Lets the user rate a point of interest and write a comment on it, then sends that comment to the
 * server as JSON. Tapping a star sets the rating from 1 to 5 and recolours the stars. Save checks
 * the title, then the body, then the on-site choice, and stops at the first one that fails. If all
 * pass, it shows the loading panel and posts to the point's comment path. On success it opens the
 * confirmation screen and closes this one; on a failure it stays open and shows a network or input
 * error.
 */
package pt.cytafen.waterpoints.acts.pcomms;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.CheckSessionActivity;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;

public class POIAddCommentActivity extends CheckSessionActivity {
    /**
     * Intent key for the server id of the point. buildUI reads it with a default of -1, and the id
     * becomes part of the request path.
     */
    public static final String EXTRA_POID_ID = "extra_id";

    private long poiServID = -1;
    /**
     * Star rating. It stays 0 until a star is tapped, then holds 1 to 5, and it is sent as "c"
     * whatever its value.
     */
    private int classify = 0;
    EditText et_title,et_msg;
    LinearLayout ll_loading;
    private ImageButton[] ib_stars;
    /**
     * Unselected and selected tint colours. They are resolved once in buildUI and used by
     * loadstars.
     */
    private int starColor,starColorSel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildUI looks up its views in this layout, so it needs this call to have run first.
        setContentView(R.layout.activity_addcomment);
    }

    @Override
    protected void buildUI() {
        findViewById(R.id.bt_close).setOnClickListener(view->finish());
        poiServID = getIntent().getLongExtra(EXTRA_POID_ID,-1);
        et_title = findViewById(R.id.et_title);
        et_msg = findViewById(R.id.et_body);
        ll_loading = findViewById(R.id.ll_loading);
        ll_loading.setVisibility(View.GONE);

        et_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                et_title.setBackgroundResource(R.drawable.shape_textview_back);
            }
        });

        et_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                et_msg.setBackgroundResource(R.drawable.shape_textview_back);
            }
        });

        starColor = ContextCompat.getColor(this,R.color.fwcolor_grey_light);
        starColorSel = ContextCompat.getColor(this,R.color.fwcolor_yellow);
        // The order matters: index x holds star x+1, and loadstars relies on that mapping.
        this.ib_stars = new ImageButton[]{

                findViewById(R.id.ib_star1),
                findViewById(R.id.ib_star2),
                findViewById(R.id.ib_star3),
                findViewById(R.id.ib_star4),
                findViewById(R.id.ib_star5)
        };
        for(int x = 0;x<this.ib_stars.length;x++){
            // The lambda captures a copy of x+1, so tapping ib_star3 (x = 2) sets classify to 3.
            final int numStar = (x+1);
            this.ib_stars[x].setOnClickListener(view -> {
                classify = numStar;
                loadstars();
            });
        }

        RadioGroup rg_islocal = findViewById(R.id.rg_confirmlocal);
        findViewById(R.id.bt_save).setOnClickListener(view -> {
            // Text made only of spaces counts as empty. The same trim is applied to the text that
            // is sent.
            if(et_title.getText().toString().trim().equals("")){
                // nao tem titulo!!!
                et_title.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }

            if(et_msg.getText().toString().trim().equals("")){
                // nao tem comentário!!!
                et_msg.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }

            // A value of -1 means no radio button is checked, so the user must choose one before
            // saving.
            int id = rg_islocal.getCheckedRadioButtonId();
            if(id == -1){
                FWAppUtils.showError(getApplicationContext(),rg_islocal,R.string.comment_islocal);
                return;
            }
            // Only the "true" button gives true; any other checked button gives false.
            boolean state = (id == R.id.rb_confirmlocal_true);
            JSONObject jsn = new JSONObject();
            try {
                jsn.put("c",classify);
                jsn.put("t", et_title.getText().toString().trim());
                jsn.put("b", et_msg.getText().toString().trim());
                jsn.put("il",state);
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(),e);
            }

            // The loading panel stays visible until onFinishedTask hides it, whatever the result
            // status.
            ll_loading.setVisibility(View.VISIBLE);
            GeolocalAsyncTask task = new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    ll_loading.setVisibility(View.GONE);
                    // A lost connection gets its own message, separate from other failures.
                    if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)){
                        FWAppUtils.showError(getApplicationContext(),et_title,R.string.generic_network_error);
                        return;
                    }

                    if(result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS){
                        startActivity(new Intent(getApplicationContext(),POIAddCommentConfirmActivity.class));
                        // Finishing here means that going back from the confirmation screen skips
                        // this form.
                        finish();
                        return;
                    }

                    // Every status other than no-connection and success ends here with the
                    // check-your-values message.
                    FWAppUtils.showError(getApplicationContext(),et_title,R.string.generic_checkinsertedvalues);
                }

                @Override
                public void updateMessage(String msg) {

                }
            }, getApplicationContext());
            // For example, a poiServID of 42 gives "/api/apois/42/comment/". Locale.US keeps the
            // digits in ASCII.
            task.execute(GeolocalAsyncTask.ACTION_POSTJSON,String.format(Locale.US,
                    "/api/apois/%d/comment/",poiServID),jsn.toString());
        });
    }

    /**
     * One counter x runs through both loops. The first loop tints stars 1 to classify with the
     * selected colour, and the second carries on to star 5 with the grey colour. With classify =
     * 3, stars 1 to 3 turn yellow and stars 4 and 5 turn grey. The array index is x-1 because
     * stars are numbered from 1.
     */
    private void loadstars(){
        int x = 1;
        for(;x<=classify;x++){
            Drawable wrappedDrawable = DrawableCompat.wrap(this.ib_stars[x-1].getDrawable());
            DrawableCompat.setTint(wrappedDrawable,starColorSel);
        }
        for(;x<6;x++){
            Drawable wrappedDrawable = DrawableCompat.wrap(this.ib_stars[x-1].getDrawable());
            DrawableCompat.setTint(wrappedDrawable,starColor);
        }
    }
}
