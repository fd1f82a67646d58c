package pt.cytafen.waterpoints.acts.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.waterpoints.R;

/**
 * Asks for a session with activity_checksession's overlay and an empty content frame. Returns
 * RESULT_OK once login or registration succeeds, so the caller reloads.
 */
public class NeedSessionActivity extends AppCompatActivity {

    private static final int AUTH_REQUEST_CODE = 357;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checksession);

        findViewById(R.id.ll_needsesstion).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_sessclose).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_sessclose).setOnClickListener(v -> finish());
        findViewById(R.id.bt_login).setOnClickListener(v -> startActivityForResult(new Intent(this, LoginRegistActivity.class).putExtra("cid", 1), AUTH_REQUEST_CODE));
        findViewById(R.id.bt_regist).setOnClickListener(v -> startActivityForResult(new Intent(this, LoginRegistActivity.class).putExtra("cid", 2), AUTH_REQUEST_CODE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login keeps this screen open; close returns RESULT_CANCELED.
        if (requestCode == AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
