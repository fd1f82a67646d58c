/*
 * Shows the favorites tab as two horizontal lists: bookmarked points and points the user added.
 * Each list has a text shown in its place when it is empty. The view comes from CheckSessionFrag's
 * getRootView, and views are set up in the buildUI override on childView. A pull-to-refresh runs
 * ACTION_SYNC and rebuilds both lists from GeoLocalDB on success. A RESULT_OK return from the
 * details or session screen rebuilds them too.
 */
package pt.cytafen.waterpoints.frags.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.NeedSessionActivity;
import pt.cytafen.waterpoints.acts.pois.POIDetailsActivity;
import pt.cytafen.waterpoints.adapters.LocalCardAdapter;
import pt.cytafen.waterpoints.frags.CheckSessionFrag;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;

/**
 * LocalCardAdapter calls back into this class for card taps and session errors.
 */
public class FavortiesFrag extends CheckSessionFrag implements LocalCardAdapter.OnItemClickListenner{

    private RecyclerView rv_bookmarks;
    private RecyclerView rv_addedbyme;
    /**
     * Opened lazily by buildCont and kept for later rebuilds.
     */
    private GeoLocalDB _ldb;
    SwipeRefreshLayout srl_refresh;
    private TextView tv_marknodata;
    private TextView tv_addnodata;

    /**
     * Returns the view produced by the parent's getRootView for the favorites layout. Child views
     * are looked up later, in buildUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return getRootView(R.layout.fragment_favorites, inflater, container);
    }

    @Override
    public void onItemClick(long id) {
        // Request code 325 matches the check in onActivityResult that rebuilds the lists.
        startActivityForResult(new Intent(getActivity(), POIDetailsActivity.class).putExtra("extra_id", id), 325);
    }

    @Override
    public void onSessionError() {
        startActivityForResult(new Intent(getActivity(), NeedSessionActivity.class), 988);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes lead to a full rebuild, and only when the screen returns RESULT_OK.
        if (requestCode == 325 && resultCode == Activity.RESULT_OK) {
            buildCont();
        }
        if (requestCode == 988 && resultCode == Activity.RESULT_OK) {
            buildCont();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the lists and their empty-state labels on childView and sets up pull-to-refresh before
     * the first build.
     */
    @Override
    protected void buildUI() {

        srl_refresh = childView.findViewById(R.id.srl_refresh);
        final Context c = getContext();
        // The spinner colour, list setup and refresh listener are applied only when a Context is
        // available. The refresh view itself is found before this check.
        if(c != null) {
            srl_refresh.setColorSchemeColors(ContextCompat.getColor(c, R.color.fwcolor_primary_secundary));

            rv_bookmarks = childView.findViewById(R.id.rv_bookmarks);
            rv_bookmarks.setHasFixedSize(true);
            rv_bookmarks.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            rv_addedbyme = childView.findViewById(R.id.rv_addedbyme);
            rv_addedbyme.setHasFixedSize(true);
            rv_addedbyme.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            tv_marknodata = childView.findViewById(R.id.tv_marknodata);
            tv_addnodata = childView.findViewById(R.id.tv_addnodata);

            srl_refresh.setOnRefreshListener(() -> {

                GeolocalAsyncTask att = new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
                    @Override
                    public void onFinishedTask(GGAsyncTaskResult result) {
                        // The spinner stops with either sync outcome. The lists are rebuilt only
                        // on SUCCESS, and any other status shows a network error.
                        srl_refresh.setRefreshing(false);
                        if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                            buildCont();
                        } else {
                            FWAppUtils.showError(c, srl_refresh, R.string.generic_network_error);
                        }
                    }

                    @Override
                    public void updateMessage(String message) {

                    }
                }, getContext());
                att.execute(GeolocalAsyncTask.ACTION_SYNC);
            });
        }
        // Runs after the views are assigned, because buildCont uses the lists and labels.
        buildCont();
    }

    final void buildCont() {

        if (_ldb == null) {
            _ldb = new GeoLocalDB(getActivity(), 1);
        }

        // Also stops the spinner when buildCont is reached from a successful sync.
        srl_refresh.setRefreshing(false);

        // A non-empty cursor is handed to the adapter. When the cursor is empty, the adapter is
        // set to null so earlier cards disappear, the cursor is closed and the no-data label is
        // shown.
        Cursor bookmarkscursos = _ldb.getBookmarks();
        if(bookmarkscursos.getCount() > 0) {
            rv_bookmarks.setAdapter(new LocalCardAdapter(getActivity(), bookmarkscursos, this));
            tv_marknodata.setVisibility(View.GONE);
        }else{
            tv_marknodata.setVisibility(View.VISIBLE);
            rv_bookmarks.setAdapter(null);
            bookmarkscursos.close();
        }

        // Points added by the user follow the same rule with their own label.
        Cursor addedbymecursor = _ldb.getAddedByMe();
        if(addedbymecursor.getCount() > 0) {
            rv_addedbyme.setAdapter(new LocalCardAdapter(getActivity(), addedbymecursor, this));
            tv_addnodata.setVisibility(View.GONE);
        }else{
            tv_addnodata.setVisibility(View.VISIBLE);
            rv_addedbyme.setAdapter(null);
            addedbymecursor.close();
        }
    }

}
