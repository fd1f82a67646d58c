/*
 * Offers three choices at start: log in, register, or continue without an account. Log in and
 * register both open LoginRegistActivity with a different "cid" extra and the same request code,
 * and an OK result leads to HomeActivity. Continuing sets the ignore-login flag and goes back to
 * StartActivity, whose login check then passes.
 */
package pt.cytafen.waterpoints.acts;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.LoginRegistActivity;
import pt.cytafen.waterpoints.utils.FWAppUtils;

public class StartLoginActivity extends AppCompatActivity {

    /**
     * Shared by login and register, so one check in onActivityResult covers both.
     */
    private static final int AUTH_REQUEST_CODE = 887;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_login);

        //buttons
        findViewById(R.id.bt_login)
                .setOnClickListener(view -> startActivityForResult(
                        new Intent(getApplicationContext(), LoginRegistActivity.class)
                                .putExtra("cid", 1),
                        AUTH_REQUEST_CODE));
        findViewById(R.id.bt_regist)
                .setOnClickListener(view -> startActivityForResult(
                        new Intent(getApplicationContext(), LoginRegistActivity.class)
                                .putExtra("cid", 2),
                        AUTH_REQUEST_CODE));
        findViewById(R.id.bt_continue).setOnClickListener(view -> {
            // The flag must be set before StartActivity runs, or its check would send the user
            // back here.
            FWAppUtils.setIgnoreLogin(getApplicationContext());
            startActivity(new Intent(getApplicationContext(), StartActivity.class));
            finish();
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK leaves this screen open so the user can choose again.
        if (requestCode == AUTH_REQUEST_CODE && resultCode == RESULT_OK) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
