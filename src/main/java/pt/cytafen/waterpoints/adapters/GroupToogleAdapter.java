/*
 * Lists groups from a cursor as toggle buttons and keeps at most one checked, like a radio group
 * that can also be cleared. Each button is tagged with its group id from column 1 and labelled
 * with column 2. _lastSelectID remembers the checked group across rebinds, and _lastSelect points
 * at the button now showing it. Binding restores the checked state from the id, and the shared
 * listener moves the check and reports each change to the caller.
 */
package pt.cytafen.waterpoints.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import pt.cytafen.waterpoints.R;

public class GroupToogleAdapter extends RecyclerView.Adapter<GroupToogleAdapter.ViewHolder> implements ToggleButton.OnCheckedChangeListener {

    private final Cursor _itens;
    private final Context _ctx;
    private final OnToggleGroupVisibility _list;
    /**
     * Id of the checked group, or -1 after the check is cleared.
     */
    private long _lastSelectID;

    private ToggleButton _lastSelect;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(_lastSelect!=null){
            _lastSelect.setOnCheckedChangeListener(null);
            _lastSelect.setChecked(false);
            _lastSelect.setOnCheckedChangeListener(this);
        }
        long id = (long) buttonView.getTag();
        if(isChecked){
            _lastSelectID = id;
            _lastSelect = (ToggleButton) buttonView;
        }else{
            _lastSelectID = -1;
            _lastSelect = null;
        }
        _list.onToggle(id, isChecked);
    }

    public interface OnToggleGroupVisibility{
        void onToggle(long id_group, boolean isChecked);
    }

    public GroupToogleAdapter(Context context, Cursor itens, OnToggleGroupVisibility onShowGroupClick, long lastSelectID){
        _itens = itens;
        _ctx = context;
        _list = onShowGroupClick;
        _lastSelectID = lastSelectID;


    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(_ctx).inflate(R.layout.adapter_grouptoggle, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(_itens.moveToPosition(position)) {

            // The listener is detached while the row is set up, so restoring the checked state
            // here doesn't reach onToggle.
            holder.tb_grp.setOnCheckedChangeListener(null);
            // The same label is used for the text and for the on and off captions, so the caption
            // stays put when the button is toggled.
            holder.tb_grp.setText(_itens.getString(2));
            holder.tb_grp.setTextOff(_itens.getString(2));
            holder.tb_grp.setTextOn(_itens.getString(2));
            if(_lastSelectID==_itens.getLong(1)){
                _lastSelect = holder.tb_grp;
                holder.tb_grp.setChecked(true);
            }else {
                // The view no longer shows the selected group.
                if (_lastSelect == holder.tb_grp) _lastSelect = null;
                holder.tb_grp.setChecked(false);
            }
            holder.tb_grp.setTag(_itens.getLong(1));
            holder.tb_grp.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return _itens.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ToggleButton tb_grp;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tb_grp = (ToggleButton) itemView;
        }
    }

}
