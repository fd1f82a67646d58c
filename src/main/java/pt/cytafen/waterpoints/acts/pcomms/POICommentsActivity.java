/*
 * Shows the comments of one point of interest in a vertical list. It fetches them from the server
 * when it is created and again on each tap of the reload button. While a fetch runs, the loading
 * panel is shown and the error panel is hidden. On success the list is replaced with a new
 * adapter; on any other status the list is hidden and the error panel is shown.
 */
package pt.cytafen.waterpoints.acts.pcomms;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import org.json.JSONArray;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.adapters.CommentsAdapter;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;

public class POICommentsActivity extends AppCompatActivity {
    /**
     * This key has the same value as the one used by the add-comment screen.
     */
    public static final String EXTRA_POID_ID = "extra_id";
    private RecyclerView rv_comments;
    private LinearLayout ll_errorcomms,ll_loading;
    private long poiServID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull throws if there is still no action bar after setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The default of -1 is used when the intent carries no id, and it is then sent as "-1".
        poiServID = getIntent().getLongExtra(EXTRA_POID_ID,-1);
        this.rv_comments = findViewById(R.id.rv_comments);
        this.ll_errorcomms = findViewById(R.id.ll_errorcomms);
        this.ll_loading = findViewById(R.id.ll_loading);
        rv_comments.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));

        reload();
        findViewById(R.id.bt_loadcomments).setOnClickListener(view -> {
            reload();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call starts a new request. The loading panel is hidden first in the callback, so it
     * does not stay on after either outcome.
     */
    private void reload(){
        this.ll_loading.setVisibility(View.VISIBLE);
        this.ll_errorcomms.setVisibility(View.GONE);
        GeolocalAsyncTask task = new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                ll_loading.setVisibility(View.GONE);
                if(result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS){
                    // The success data is cast to JSONArray, so any other payload type would throw
                    // here.
                    rv_comments.setAdapter(new CommentsAdapter(getApplicationContext(),(JSONArray)result.getData()));
                    rv_comments.setVisibility(View.VISIBLE);
                    return;
                }
                rv_comments.setVisibility(View.GONE);
                ll_errorcomms.setVisibility(View.VISIBLE);
            }

            @Override
            public void updateMessage(String msg) {

            }
        },getApplicationContext());
        // The id is passed as a decimal string, for example "42".
        task.execute(GeolocalAsyncTask.ACTION_COMMENTS,""+poiServID);
    }
}
