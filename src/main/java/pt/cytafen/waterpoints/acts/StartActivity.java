/*
 * Shows the splash screen and, after a 500 ms delay, routes the user. Without a session token and
 * without the ignore-login flag, the user goes to the login chooser. Otherwise a data sync runs,
 * and success opens HomeActivity. A sync error with code 3 opens language selection, and any other
 * error clears the session and returns to login. Each route finishes this activity.
 */
package pt.cytafen.waterpoints.acts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;

public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check login
        setContentView(R.layout.activity_start_screen);
        new Handler().postDelayed(() -> {
            // Users who chose to continue without an account have the ignore flag set, so they
            // sync with no token.
            if (!FWAppUtils.isIgnoreingLogin(getApplicationContext()) && FWSession.getToken(getApplicationContext()) == null) {
                startActivity(new Intent(getApplicationContext(), StartLoginActivity.class));
                finish();
            } else {
                syncdataandgo();
            }
        }, 500L);
    }

    private void syncdataandgo() {
        GGAsyncTaskListener_v2 _tListener = new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR)) {
                    // Error code 3 leads to language selection, started without a request code.
                    if (result.getErrorCode() == 3) {
                        startActivity(new Intent(getApplicationContext(), SelectLangActivity.class));
                    } else {//any other error --> login again
                        // Clearing the token means the next start also shows the login chooser.
                        FWSession.setToken(getApplicationContext(), null, -1L);
                        startActivity(new Intent(getApplicationContext(), StartLoginActivity.class));
                    }
                    finish();
                } else {
                    startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    finish();
                }
            }

            @Override
            public void updateMessage(String msg) {
            }
        };
        new GeolocalAsyncTask(_tListener, this)
                .execute(
                        GeolocalAsyncTask.ACTION_SYNC
                );
    }

}
