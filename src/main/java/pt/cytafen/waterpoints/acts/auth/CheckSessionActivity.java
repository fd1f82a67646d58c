package pt.cytafen.waterpoints.acts.auth;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.utils.FWSession;

/**
 * Activity form of CheckSessionFrag. Subclasses call setContentView with their own layout and put
 * their content setup in buildUI, which runs only once a token exists.
 */
public abstract class CheckSessionActivity extends AppCompatActivity {

    /**
     * Both buttons share this code, so onActivityResult treats a return from either login or
     * registration the same way.
     */
    private static final int AUTH_REQUEST_CODE = 356;

    private RelativeLayout rl_needsesstion;

    protected abstract void buildUI();

    /**
     * Puts the given layout in activity_checksession's content frame, then builds the UI or shows
     * the session overlay.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_checksession);
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.content_frame), true);

        rl_needsesstion = findViewById(R.id.ll_needsesstion);
        findViewById(R.id.bt_sessclose).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_sessclose).setOnClickListener(v -> finish());
        findViewById(R.id.bt_login).setOnClickListener(v -> startActivityForResult(new Intent(this, LoginRegistActivity.class).putExtra("cid", 1), AUTH_REQUEST_CODE));
        findViewById(R.id.bt_regist).setOnClickListener(v -> startActivityForResult(new Intent(this, LoginRegistActivity.class).putExtra("cid", 2), AUTH_REQUEST_CODE));

        // With no token, the overlay is shown and buildUI waits for a successful return from
        // LoginRegistActivity.
        if (FWSession.getToken(this) == null) {
            rl_needsesstion.setVisibility(View.VISIBLE);
        } else {
            rl_needsesstion.setVisibility(View.GONE);
            buildUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for our request builds the UI. A cancelled login leaves the overlay
        // visible.
        if (requestCode == AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            rl_needsesstion.setVisibility(View.GONE);
            buildUI();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
