/*
 * Shows the home tab's locally stored points in three horizontal lists: group toggles, the latest
 * points and spots. All data is read from GeoLocalDB. A pull-to-refresh runs ACTION_SYNC and
 * rebuilds the lists from the database only when the sync succeeds. Tapping a card opens its
 * details. A RESULT_OK return from the details screen or the session screen reloads the point
 * lists. buildCont opens the database and sets up the group toggles, and reloadContent refills the
 * two point lists.
 */
package pt.cytafen.waterpoints.frags.home;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.NeedSessionActivity;
import pt.cytafen.waterpoints.acts.pois.AddPointActivity;
import pt.cytafen.waterpoints.acts.pois.POIDetailsActivity;
import pt.cytafen.waterpoints.adapters.GroupToogleAdapter;
import pt.cytafen.waterpoints.adapters.LocalCardAdapter;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;

public class ExploreFrag extends Fragment implements LocalCardAdapter.OnItemClickListenner {

    private RecyclerView rv_latest;
    private RecyclerView rv_groups;
    private RecyclerView rv_spots;
    /**
     * Created lazily by buildCont and read by reloadContent, so reloadContent relies on buildCont
     * having run first.
     */
    private GeoLocalDB _ldb;
    private TextView tv_spottitle;
    private LinearLayout ll_nopois;
    SwipeRefreshLayout srl_refresh;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_explore, container, false);


        srl_refresh = rootView.findViewById(R.id.srl_refresh);
        srl_refresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.fwcolor_primary_secundary));

        rv_groups = rootView.findViewById(R.id.rv_grps);
        rv_groups.setHasFixedSize(true);
        rv_groups.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        rv_latest = rootView.findViewById(R.id.rv_latest);
        rv_latest.setHasFixedSize(true);
        rv_latest.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));


        rv_spots = rootView.findViewById(R.id.rv_spots);
        rv_spots.setHasFixedSize(true);
        rv_spots.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        tv_spottitle = rootView.findViewById(R.id.tv_spottitle);


        // The spinner is stopped when the sync finishes with either outcome. On failure the lists
        // keep their current contents and an error is shown.
        srl_refresh.setOnRefreshListener(() -> {

            GeolocalAsyncTask att = new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    srl_refresh.setRefreshing(false);
                    if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                        buildCont();
                    } else {
                        FWAppUtils.showError(getContext(), srl_refresh, R.string.generic_network_error);
                    }
                }

                @Override
                public void updateMessage(String message) {

                }
            }, getContext());
            att.execute(GeolocalAsyncTask.ACTION_SYNC);
        });

        ll_nopois = rootView.findViewById(R.id.ll_nopois);

        rootView.findViewById(R.id.bt_addpoi).setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), AddPointActivity.class));
        });

        // Runs last because buildCont and reloadContent use every view found above.
        buildCont();
        return rootView;
    }

    @Override
    public void onItemClick(long id) {
        // Request code 325 is the one onActivityResult checks to reload after the details screen
        // closes.
        startActivityForResult(new Intent(getActivity(), POIDetailsActivity.class).putExtra("extra_id", id), 325);
    }

    @Override
    public void onSessionError() {
        // Called by LocalCardAdapter. It opens the session screen under request code 988, which
        // onActivityResult also handles.
        startActivityForResult(new Intent(getActivity(), NeedSessionActivity.class), 988);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both screens trigger the same reload, and only when they return RESULT_OK. A cancelled
        // return leaves the lists unchanged.
        if (requestCode == 325 && resultCode == Activity.RESULT_OK) {
            reloadContent();
        }
        if (requestCode == 988 && resultCode == Activity.RESULT_OK) {
            reloadContent();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void reloadContent() {
        // Points are sorted newest first by creation time. A non-empty cursor is handed to the
        // adapter. An empty one is closed here because nothing else holds it, and the "no points"
        // panel takes the list's place.
        Cursor latestCursor = _ldb.getPois(GeoLocalDB.COLUMN_POI_CREATED_DH + " DESC");
        if (latestCursor.getCount() > 0) {
            rv_latest.setAdapter(new LocalCardAdapter(getActivity(), latestCursor, this));
            rv_latest.setVisibility(View.VISIBLE);
            ll_nopois.setVisibility(View.GONE);
        } else {
            rv_latest.setVisibility(View.GONE);
            ll_nopois.setVisibility(View.VISIBLE);
            latestCursor.close();
        }

        // The spots title is shown or hidden together with its list, so an empty section leaves no
        // heading.
        Cursor spotspotCursor = _ldb.getSpots();
        if (spotspotCursor.getCount() > 0) {
            rv_spots.setAdapter(new LocalCardAdapter(getActivity(), spotspotCursor, this));
            rv_spots.setVisibility(View.VISIBLE);
            tv_spottitle.setVisibility(View.VISIBLE);
        } else {
            rv_spots.setVisibility(View.GONE);
            tv_spottitle.setVisibility(View.GONE);
            spotspotCursor.close();
        }
    }

    final void buildCont() {

        // The database helper is opened once and reused on later rebuilds.
        if (_ldb == null) {
            _ldb = new GeoLocalDB(getActivity(), 1);
        }

        // Also stops the spinner when buildCont is reached from a successful sync.
        srl_refresh.setRefreshing(false);

        // Each toggle writes the group's new visibility to the database before the point lists are
        // queried again.
        rv_groups.setAdapter(new GroupToogleAdapter(getActivity(), _ldb.getGroups(), (id, isChecked) -> {
            _ldb.changeGroupVisibility(id, isChecked);
            reloadContent();
        }, _ldb.getVisbleGroup()));


        reloadContent();

    }

}
