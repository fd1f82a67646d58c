/*
 * Lists the water points of one group, read from the local database, as cards in a vertical
 * RecyclerView, with the group name in the title. A tapped card opens POIDetailsActivity with
 * request 325, and a session error raised through the adapter opens NeedSessionActivity with
 * request 988. A RESULT_OK from either one reloads the list from the local database.
 */
package pt.cytafen.waterpoints.acts.pois;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.NeedSessionActivity;
import pt.cytafen.waterpoints.adapters.LocalCardAdapter;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;

public class POIsForGroupActivity extends AppCompatActivity implements LocalCardAdapter.OnItemClickListenner {
    /**
     * Same "extra_id" literal as the details screen uses for its POI ID.
     */
    public static final String EXTRA_GRP_ID = "extra_id";
    private RecyclerView rv_pois;
    private LinearLayout ll_nopois;
    /**
     * -1 when the intent carries no group ID.
     */
    private long grpServID;

    private GeoLocalDB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pois_for_groups);

        // some settings to show the toolbar
        setSupportActionBar(findViewById(R.id.my_toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // get the group ID
        grpServID = getIntent().getLongExtra(EXTRA_GRP_ID, -1);

        // set the title of the activity
        db = new GeoLocalDB(this, 1);
        // Column 2 holds the group name; with no row the default title stays.
        Cursor group = db.getGroup(grpServID);
        if (group.moveToFirst()) {
            super.setTitle(getString(R.string.group_pois_for_group, group.getString(2)));
        }
        group.close();

        rv_pois = findViewById(R.id.rv_pois);
        rv_pois.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ll_nopois = findViewById(R.id.ll_nopois);

        // Started without a request code, so returning from it does not reload this list.
        findViewById(R.id.bt_addpoi).setOnClickListener(v ->
                startActivity(new Intent(this, AddPointActivity.class)));

        reloadFromLocal();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // reload after returning from the details or session activities
        if(requestCode==325 && resultCode==RESULT_OK){
            reloadFromLocal();
        }
        if(requestCode==988 && resultCode==RESULT_OK){
            reloadFromLocal();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(long ID) {
        startActivityForResult(new Intent(getApplicationContext(), POIDetailsActivity.class).
                putExtra(POIDetailsActivity.EXTRA_POID_ID, ID), 325);
    }

    @Override
    public void onSessionError() {
        // Adapter callback; 988 brings the user back through the same reload path.
        startActivityForResult(new Intent(getApplicationContext(), NeedSessionActivity.class), 988);
    }


    private void reloadFromLocal(){
        Cursor cursor = db.getPoisForGroup(grpServID);
        // Each reload builds a new cursor and adapter; a non-empty cursor is left open for the
        // adapter, and only an empty one is closed here.
        if(cursor.getCount()>0) {
            ll_nopois.setVisibility(View.GONE);
            rv_pois.setVisibility(View.VISIBLE);
            rv_pois.setAdapter(new LocalCardAdapter(this, cursor, this, true));
        }
        else{
            ll_nopois.setVisibility(View.VISIBLE);
            rv_pois.setVisibility(View.GONE);
            cursor.close();
        }
    }
}
