/*
 * Shows group matches and then point matches from two cursors in one list, with one text row each.
 * Positions below the group count map to the group cursor, and the rest map to the point cursor
 * shifted by that count. Each row's click reports its type and the id from column 1 to the
 * listener.
 */
package pt.cytafen.waterpoints.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pt.cytafen.waterpoints.R;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

    /**
     * Row types passed to the listener; 0 is reported if the cursor move fails.
     */
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_POI = 2;

    private final Cursor _grItens;
    private final Cursor _poiItens;
    private final Context _ctx;
    private final SearchResultsAdapter.OnItemClickListenner _onItemClickList;

    public interface OnItemClickListenner{
        void onItemClick(int type, long id_poi_group);
    }

    public SearchResultsAdapter(Context context, Cursor groupItens,Cursor poiItens, SearchResultsAdapter.OnItemClickListenner onItemClickList){
        _grItens = groupItens;
        _poiItens = poiItens;
        _ctx = context;
        _onItemClickList = onItemClickList;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(_ctx).inflate(R.layout.adapter_searchresult, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultsAdapter.ViewHolder holder, int position) {

        int type = 0;
        long id = -1;
        // Example: with 3 groups and 5 points there are 8 rows, and position 4 reads point row 1.
        if(position>=_grItens.getCount()){

                if(_poiItens.moveToPosition(position - _grItens.getCount())) {
                    type = TYPE_POI;

                    holder.tvresult.setText(_poiItens.getString(2));
                    id=_poiItens.getLong(1);
                }

        }else {
            if(_grItens.moveToPosition(position)) {
                type = TYPE_GROUP;

                holder.tvresult.setText(_grItens.getString(2));
                id = _grItens.getLong(1);
            }
        }

        // These are copied into final locals so the click lambda can capture them. The listener is
        // replaced on every bind, so a recycled row reports its new item.
        final int finalType = type;
        final long finalId = id;
        holder.itemView.setOnClickListener(v ->{
            if(_onItemClickList!=null){
                _onItemClickList.onItemClick(finalType, finalId);
            }
        });


    }

    @Override
    public int getItemCount() {
        return _grItens.getCount() + _poiItens.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvresult;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvresult = itemView.findViewById(R.id.tv_result);
        }
    }

}
