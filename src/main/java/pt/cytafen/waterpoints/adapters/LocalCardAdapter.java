/*
 * Shows points from a cursor as cards, each with a name, group text, first picture, drinkability
 * icon, pending-approval banner and bookmark button. Cards are either full-width rows 320dp tall
 * or full-height tiles 220dp wide, chosen by the constructor flag. Tapping a card hands its id to
 * the listener. Tapping the bookmark posts a bookmark or unbookmark request and, on success, saves
 * the new state locally and updates the icon. Without a session token the listener's
 * onSessionError is called instead and nothing is sent.
 */
package pt.cytafen.waterpoints.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;
import pt.cytafen.waterpoints.utils.GeoLocal;

public class LocalCardAdapter extends RecyclerView.Adapter<LocalCardAdapter.ViewHolder> {

    private final Cursor _itens;
    private final Context _ctx;
    private final LocalCardAdapter.OnItemClickListenner _onItemClickList;
    /**
     * False unless the four-argument constructor sets it; it chooses the card size in
     * onCreateViewHolder.
     */
    private boolean _verticalScroll = false;

    public interface OnItemClickListenner{
        void onItemClick(long id_poi);
        void onSessionError();
    }

    public LocalCardAdapter(Context context, Cursor itens, LocalCardAdapter.OnItemClickListenner onItemClickList){
        _itens = itens;
        _ctx = context;
        _onItemClickList = onItemClickList;
    }

    public LocalCardAdapter(Context context, Cursor itens, LocalCardAdapter.OnItemClickListenner onItemClickList, boolean verticalScroll){
        _itens = itens;
        _ctx = context;
        _onItemClickList = onItemClickList;
        this._verticalScroll = verticalScroll;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder vh;
        if(_verticalScroll){
            int pxWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            // The dp size is scaled by screen density and truncated to whole pixels. For example,
            // at density 2.0 this height is 640 px, and the other branch gives 440 px wide.
            int pxHeigth = (int) (320f * _ctx.getResources().getDisplayMetrics().density);
            View view = LayoutInflater.from(_ctx).inflate(R.layout.adapter_local, parent, false);
            vh = new ViewHolder(pxWidth, pxHeigth, view);
        }else {
            int pxHeigth = LinearLayout.LayoutParams.MATCH_PARENT;
            int pxWidth = (int) (220f * _ctx.getResources().getDisplayMetrics().density);
            View view = LayoutInflater.from(_ctx).inflate(R.layout.adapter_local, parent, false);
            vh = new ViewHolder(pxWidth, pxHeigth, view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull LocalCardAdapter.ViewHolder holder, int position) {
        // Cursor columns read here: 1 is the point id, 2 the name, 4 a JSON array of picture
        // names, 13 the drinkability code, 14 the bookmark flag, 15 the approval flag and 17 the
        // group text.
        if(_itens.moveToPosition(position)) {

            holder.tvName.setText(_itens.getString(2));
            holder.tvGRP.setText(_itens.getString(17));
            holder.rootView.setTag(_itens.getLong(1));

            // Any positive value counts as bookmarked.
            boolean isFav = (_itens.getInt(14)>0);
            holder.ib_bookmark.setImageResource(isFav?R.drawable.ic_bookmark_turnedin:R.drawable.ic_bookmark_turnedin_not);
            // The id and state ride on the button's tags, so the click handler reads what the row
            // holds when tapped rather than values from an older bind.
            holder.ib_bookmark.setTag(R.id.bookmark_tag_status, isFav);
            holder.ib_bookmark.setTag(R.id.bookmark_tag_poiid, _itens.getLong(1));
            holder.ib_bookmark.setOnClickListener(v -> {
                ImageButton ib_view = (ImageButton) v;
                try_bookemark(ib_view);
            });

            switch (_itens.getInt(13)) {
                case GeoLocal.WATERPOINT_POTABLE_UKNOWN:
                    holder.iv_potable.setImageResource(R.drawable.ic_potabilidade_nao_comprovada);
                    break;
                case GeoLocal.WATERPOINT_POTABLE_TRUE:
                    holder.iv_potable.setImageResource(R.drawable.ic_potavel);
                    break;
                case GeoLocal.WATERPOINT_POTABLE_FALSE:
                    holder.iv_potable.setImageResource(R.drawable.ic_nao_potavel);
                    break;
            }


            // The waiting-for-approval banner is shown only when column 15 is 0.
            holder.ll_waitforaprove.setVisibility(_itens.getInt(15) == 0 ? View.VISIBLE : View.GONE);

            try {
                // Only the first picture is loaded; bad JSON in column 4 is logged and no new
                // picture is requested.
                JSONArray jspics = new JSONArray(_itens.getString(4));
                if (jspics.length() > 0) {
                    Picasso.get().load(GeolocalAsyncTask.getPicURL(jspics.getString(0))).into(holder.iv_pic);
                }

            } catch (JSONException e) {
                GGLogger.log_exception(getClass(), e);
            }

            // The id comes from the root view's tag, set from column 1 above, and is unboxed from
            // Long.
            holder.rootView.setOnClickListener(v -> {
                if(_onItemClickList!=null){
                    _onItemClickList.onItemClick((Long) v.getTag());
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return _itens.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        View rootView;

        ImageView iv_pic;
        ImageView iv_potable;
        ImageButton ib_bookmark;

        TextView tvName, tvGRP;

        LinearLayout ll_waitforaprove;


        ViewHolder(int pxWidth, int pxHeigth, @NonNull View itemView) {
            super(itemView);
            // The inflated layout params are replaced with LinearLayout ones of the computed size,
            // so the card size follows only the flag chosen in the constructor.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pxWidth, pxHeigth);
            itemView.setLayoutParams(lp);

            rootView = itemView;

            iv_pic = itemView.findViewById(R.id.iv_spotpic);
            iv_potable = itemView.findViewById(R.id.iv_potable);
            ib_bookmark = itemView.findViewById(R.id.ib_bookmark);

            tvName = itemView.findViewById(R.id.tv_spotname);
            tvGRP = itemView.findViewById(R.id.tv_spotdescr);

            ll_waitforaprove = itemView.findViewById(R.id.ll_waitforaprove);

        }
    }


    private void try_bookemark(ImageButton ib_view){

        // A missing token stops here before any request, handing control to onSessionError.
        if(FWSession.getToken(_ctx)==null){
            if(_onItemClickList!=null){
                _onItemClickList.onSessionError();
            }
            return;
        }

        // Both tags are read when the tap happens, so the request goes out for the point and state
        // the button shows at that moment.
        long poiServID = (long) ib_view.getTag(R.id.bookmark_tag_poiid);
        boolean isBookmarked = (boolean) ib_view.getTag(R.id.bookmark_tag_status);

        GeolocalAsyncTask aTask = new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                if(result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)){
                    GeoLocalDB db = new GeoLocalDB(_ctx, 2);
                    // Stores the state after the toggle.
                    db.poiChangeBookmarked(poiServID, !isBookmarked);
                    db.close();

                    // The icon and tag flip only on success, so a failed request leaves them as
                    // they were, and only while the button still shows this point.
                    boolean state = !isBookmarked;
                    if ((long) ib_view.getTag(R.id.bookmark_tag_poiid) == poiServID) {
                        ib_view.setImageResource(state?R.drawable.ic_bookmark_turnedin:R.drawable.ic_bookmark_turnedin_not);
                        ib_view.setTag(R.id.bookmark_tag_status, state);
                    }

                }else{
                    FWAppUtils.showError(_ctx, ib_view, R.string.generic_network_error);
                }
            }

            @Override
            public void updateMessage(String message) {

            }
        }, _ctx);

        // The path ends in unbookmark when the point is already bookmarked and bookmark otherwise;
        // for example, an unbookmarked point 42 gives /api/apois/42/bookmark/. The body is empty.
        aTask.execute(GeolocalAsyncTask.ACTION_POSTJSON, "/api/apois/" + poiServID + "/"+(isBookmarked?"unbookmark":"bookmark")+"/","");
    }

}
