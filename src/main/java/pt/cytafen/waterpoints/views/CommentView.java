/*
 * Builds one comment row from a JSON object by inflating view_comment into itself and filling in
 * the title, quoted message, user name, date, optional user photo and a five-star rating. Every
 * field is read inside one try block, so a missing or wrongly typed key logs the exception and
 * leaves that field and all later ones as the layout defines them. The one-argument constructor
 * only inflates the layout.
 */
package pt.cytafen.waterpoints.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;

public class CommentView extends RelativeLayout{

    public CommentView(Context context) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_comment, this);
    }

    @SuppressLint("SetTextI18n")
    public CommentView(Context context, JSONObject cmt) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_comment, this);

        try {
            // Set title
            TextView tv_title = findViewById(R.id.tv_title);
            tv_title.setText(cmt.getString("t"));

            // Set mesage
            TextView tv_msg = findViewById(R.id.tv_msg);
            // Wraps the message in double quotes, so hello is shown as "hello".
            tv_msg.setText("\"" + cmt.getString("m") + "\"");

            // Set username
            TextView tv_username = findViewById(R.id.tv_username);
            tv_username.setText(cmt.getString("un"));

            // Set date
            Calendar date = Calendar.getInstance();
            // The "d" value is taken as seconds and multiplied by 1000 to get milliseconds, so 60
            // becomes 60000.
            date.setTimeInMillis(cmt.getLong("d")*1000);
            TextView tv_date = findViewById(R.id.tv_ddate);
            tv_date.setText(GGDateTimeUtils.getFormatedDateTime("d MMM yyyy", date.getTime()));

            // Set user photo
            if (!cmt.isNull("up")){
                Picasso.get().load(GeolocalAsyncTask.getPicURL(cmt.getString("up"))).into((android.widget.ImageView) findViewById(R.id.iv_userpic));
            }

            // Clear the stars
            LinearLayout ll_stars = findViewById(R.id.ll_stars);
            // Removes anything the layout put in the row, so it ends up holding exactly the five
            // stars added below.
            ll_stars.removeAllViews();

            // Add the stars
            int total_stars = cmt.getInt("c");
            int star_grey  = ContextCompat.getColor(context, R.color.fwcolor_grey_light);
            int star_yellow  = ContextCompat.getColor(context, R.color.fwcolor_yellow);

            float scale = context.getResources().getDisplayMetrics().density;
            // 18 dp converted to pixels and truncated by the int cast, so a density of 2.0 gives
            // 36 px per side.
            int ANIM_SIZE = (int) (18 * scale);

            for (int i = 1; i <= 5; i++) {
                ImageView iv_star = new ImageView(context);
                RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(ANIM_SIZE, ANIM_SIZE);
                iv_star.setLayoutParams(ll);

                // Gets the star drawable
                Drawable layerDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_star).mutate());

                // Each star's drawable was mutated, so tinting one does not change the others.
                // Stars 1 to "c" are yellow, so c = 3 gives three yellow stars and two grey ones.
                // A value of 0 or less makes all five grey, and a value above 5 makes all five
                // yellow.
                if (i <= total_stars) {
                    DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable), star_yellow);
                } else {
                    DrawableCompat.setTint(DrawableCompat.wrap(layerDrawable), star_grey);
                }

                iv_star.setImageDrawable(layerDrawable);
                ll_stars.addView(iv_star);
            }

        } catch (JSONException e) {
            GGLogger.log_exception(this.getClass(), e);
        }
    }
}
