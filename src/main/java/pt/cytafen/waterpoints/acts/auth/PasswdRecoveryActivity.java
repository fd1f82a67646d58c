package pt.cytafen.waterpoints.acts.auth;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;

/**
 * Password recovery in two steps: the server e-mails a code for the given address, then the code
 * and a new password set it. The e-mail field is read again in the second step.
 */
public class PasswdRecoveryActivity extends AppCompatActivity {

    private EditText et_email, et_code, et_pwd;
    private View ll_resetpasswd, ll_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwd_recovery);

        et_email = findViewById(R.id.et_email);
        et_code = findViewById(R.id.et_code);
        et_pwd = findViewById(R.id.et_pwd);
        ll_resetpasswd = findViewById(R.id.ll_resetpasswd);
        ll_loading = findViewById(R.id.ll_loading);
        ll_loading.setVisibility(View.GONE);

        // Any edit clears the error background set by the checks below.
        for (EditText et : new EditText[]{et_email, et_code, et_pwd}) {
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    et.setBackgroundResource(R.drawable.shape_textview_back);
                }
            });
        }

        findViewById(R.id.bt_sendcode).setOnClickListener(v -> {
            if (et_email.getText().toString().trim().equals("")) {
                et_email.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }
            JSONObject jo = new JSONObject();
            try {
                jo.put("e", et_email.getText().toString().trim());
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(), e);
                return;
            }
            // On success the code and password fields are shown.
            post("/api/usr/recoverpasswd/", jo, R.string.passwdrecov_unknownemail, () -> {
                ll_resetpasswd.setVisibility(View.VISIBLE);
                FWAppUtils.showSuccess(this, et_email, R.string.passwdrecov_codesent);
            });
        });

        findViewById(R.id.bt_resetpasswd).setOnClickListener(v -> {
            // Checks run in order e-mail, code, password; the first empty one is marked.
            if (et_email.getText().toString().trim().equals("")) {
                et_email.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }
            if (et_code.getText().toString().trim().equals("")) {
                et_code.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }
            if (et_pwd.getText().toString().trim().equals("")) {
                et_pwd.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }
            JSONObject jo = new JSONObject();
            try {
                jo.put("e", et_email.getText().toString().trim());
                jo.put("c", et_code.getText().toString().trim());
                // Trimmed like the login password, so the new one can be used there.
                jo.put("p", et_pwd.getText().toString().trim());
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(), e);
                return;
            }
            // The success message stays a moment before the screen closes.
            post("/api/usr/resetpasswd/", jo, R.string.recovpasswed_invalidconfirmcode, () -> {
                FWAppUtils.showSuccess(this, et_code, R.string.passwdrecov_success);
                new Handler().postDelayed(this::finish, 2000L);
            });
        });
    }

    /**
     * Posts jo to path with the loading view shown. No connection shows the network error, any
     * other error errorMsg, and success runs onSuccess.
     */
    private void post(String path, JSONObject jo, int errorMsg, Runnable onSuccess) {
        ll_loading.setVisibility(View.VISIBLE);
        new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage(String msg) {
            }

            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                ll_loading.setVisibility(View.GONE);
                if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)
                    onSuccess.run();
                else if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)
                    FWAppUtils.showError(PasswdRecoveryActivity.this, et_email, R.string.generic_network_error);
                else
                    FWAppUtils.showError(PasswdRecoveryActivity.this, et_email, errorMsg);
            }
        }, this).execute(GeolocalAsyncTask.ACTION_POSTJSON, path, jo.toString());
    }
}
