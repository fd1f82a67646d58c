/*
 * Checks the three password fields locally, sends the current and new passwords as JSON through
 * GeolocalAsyncTask, and turns the result into on-screen feedback. Error state lives in the field
 * backgrounds and in tv_pwderror. The text watchers reset that state as soon as the user edits the
 * matching field, so a marked field stays marked only until it changes. The loading view covers
 * the screen from the send until the reply arrives.
 */
package pt.cytafen.waterpoints.acts.auth;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
 * Changes the password of the session's account: current password, new one and its repeat. Opened
 * from the side menu only with a session.
 */
public class PasswdEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwd_edit);

        final EditText et_oldpwd = findViewById(R.id.et_oldpwd);
        final EditText et_pwd = findViewById(R.id.et_pwd);
        final EditText et_pwdconfirm = findViewById(R.id.et_pwdconfirm);
        final TextView tv_pwderror = findViewById(R.id.tv_pwderror);
        final View ll_loading = findViewById(R.id.ll_loading);
        ll_loading.setVisibility(View.GONE);

        // Each watcher only resets error marks in afterTextChanged; the other two callbacks are
        // required by TextWatcher and left empty.
        et_oldpwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the red background set when the current password was empty or was
                // rejected by the server.
                et_oldpwd.setBackgroundResource(R.drawable.shape_textview_back);
            }
        });

        // Editing the password clears both password fields, because a mismatch is flagged on the
        // confirmation.
        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                et_pwd.setBackgroundResource(R.drawable.shape_textview_back);
                et_pwdconfirm.setBackgroundResource(R.drawable.shape_textview_back);
                tv_pwderror.setVisibility(View.GONE);
            }
        });

        et_pwdconfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears only the confirmation's own marks; the new-password field keeps its
                // background.
                et_pwdconfirm.setBackgroundResource(R.drawable.shape_textview_back);
                tv_pwderror.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.bt_save).setOnClickListener(v -> {
            // Checks run in order current, new, match; the first failure is marked and nothing is
            // sent.
            if (et_oldpwd.getText().toString().trim().equals("")) {
                // Because of trim, an entry of only spaces counts as empty.
                et_oldpwd.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }
            // The trimmed new password is kept for both the match check and the request.
            String pwd = et_pwd.getText().toString().trim();
            if (pwd.equals("")) {
                et_pwd.setBackgroundResource(R.drawable.shape_textview_backerror);
                return;
            }
            // Both sides are compared after trimming, so "abc " and "abc" match.
            if (!pwd.equals(et_pwdconfirm.getText().toString().trim())) {
                et_pwdconfirm.setBackgroundResource(R.drawable.shape_textview_backerror);
                tv_pwderror.setVisibility(View.VISIBLE);
                return;
            }

            // Passwords are trimmed, as login sends them.
            JSONObject jo = new JSONObject();
            try {
                // Short keys: "o" holds the current password and "p" the new one.
                jo.put("o", et_oldpwd.getText().toString().trim());
                jo.put("p", pwd);
            } catch (JSONException e) {
                GGLogger.log_exception(getClass(), e);
                // Nothing was sent yet, so the loading view was never shown and needs no hiding.
                return;
            }

            // Shown before execute and hidden first in onFinishedTask, whatever the outcome.
            ll_loading.setVisibility(View.VISIBLE);
            // The three execute params are the action, the path and the JSON text, in that order.
            new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
                @Override
                public void updateMessage(String msg) {
                }

                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    ll_loading.setVisibility(View.GONE);
                    // Success is judged by status alone; the result's data is not read.
                    if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                        // The success message stays a moment before the screen closes.
                        FWAppUtils.showSuccess(PasswdEditActivity.this, et_oldpwd, R.string.passwdedit_success);
                        // The no-argument Handler posts to the calling thread's looper, and 2000
                        // ms later the screen finishes.
                        new Handler().postDelayed(PasswdEditActivity.this::finish, 2000L);
                    } else if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION) {
                        // A network failure leaves the fields unmarked, since the password may be
                        // right.
                        FWAppUtils.showError(PasswdEditActivity.this, et_oldpwd, R.string.generic_network_error);
                    } else {
                        // Any other error is reported as a wrong current password.
                        et_oldpwd.setBackgroundResource(R.drawable.shape_textview_backerror);
                        // Marking the field red lets its watcher clear the mark on the next edit.
                        FWAppUtils.showError(PasswdEditActivity.this, et_oldpwd, R.string.passwdedit_wrongpasswd);
                    }
                }
            }, this).execute(GeolocalAsyncTask.ACTION_POSTJSON, "/api/ausr/editpasswd/", jo.toString());
        });
    }
}
