/*
 * Shows a list of comments in a RecyclerView, one row per object of a JSONArray. Each row is a
 * LinearLayout inflated from adapter_comment, and every bind builds a new CommentView from the
 * object at that position and makes it the row's only child. The row count is read from the array
 * on each call, so the adapter follows the same array object the caller passed in.
 */
package pt.cytafen.waterpoints.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.views.CommentView;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    private final JSONArray _itens;
    private final Context _ctx;

    /**
     * posts must not be null, since its length is read right away; the reference is kept, not
     * copied.
     */
    public CommentsAdapter(Context context, JSONArray posts){
        _itens = posts;
        GGLogger.log_d("length = " + posts.length());
        _ctx = context;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(_ctx).inflate(R.layout.adapter_comment, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        GGLogger.log_d("onBindViewHolder");

        try {
            // If the entry at this position is not a JSON object, the exception is logged and the
            // row's old children stay in place.
            CommentView v = new CommentView(_ctx, _itens.getJSONObject(position));
            // A recycled row still holds the comment it showed before.
            holder.ll.removeAllViews();
            holder.ll.addView(v);
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GGLogger.log_d("onBindViewHolder");

        try {
            CommentView v = new CommentView(_ctx, _itens.getJSONObject(position));
            // A recycled row still holds the comment it showed before.
            holder.ll.removeAllViews();
            holder.ll.addView(v);
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
        }
    }

    @Override
    public int getItemCount() {
        return _itens.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll;


        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast needs the root of adapter_comment to be a LinearLayout; any other root
            // throws ClassCastException here.
            ll = (LinearLayout)itemView;
            GGLogger.log_d(ll.toString());
        }
    }

}
