/*
 * Handles the login screen. It checks that email and password are non-empty and posts them as JSON
 * to the login endpoint through GeolocalAsyncTask. On success it stores the returned session with
 * FWSession and runs the base class sync, which ends in onSessionCreated on the host. Progress and
 * failures go through the OnEventListner given to init, which must be set before sign-in is
 * pressed. An empty field gets an error background, and that field's text watcher clears it on the
 * next edit.
 */
package pt.cytafen.waterpoints.frags.auth;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.PasswdRecoveryActivity;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;

public class LoginFrag extends LoginRegistFrag {

    @Override
    protected View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        EditText et_email = v.findViewById(R.id.et_email);
        EditText et_pwd = v.findViewById(R.id.et_pwd);

        // With no context, the view is returned with no listeners, so none of its buttons respond.
        Context ctx = getContext();

        if (ctx != null) {
            // Password recovery opens as a plain activity, not for a result, so nothing here
            // reacts when it closes.
            v.findViewById(R.id.bt_recovpass).setOnClickListener(v1 -> startActivity(new Intent(ctx, PasswdRecoveryActivity.class)));

            // Any edit restores the normal background, removing the error mark that a failed
            // submit set.
            et_email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    et_email.setBackgroundResource(R.drawable.shape_textview_back);
                }

            });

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
                }
            });

            v.findViewById(R.id.bt_singin).setOnClickListener(v1 -> {
                // The checks run in order, so with both fields empty only email is marked. Values
                // are trimmed first, so "  " counts as empty.
                if (et_email.getText().toString().trim().equals("")) {
                    et_email.setBackgroundResource(R.drawable.shape_textview_backerror);
                    return;
                }

                if (et_pwd.getText().toString().trim().equals("")) {
                    et_pwd.setBackgroundResource(R.drawable.shape_textview_backerror);
                    return;
                }

                // Both values are sent trimmed, under keys "e" and "p", matching the trimming used
                // in the checks above.
                JSONObject jo = new JSONObject();
                try {
                    jo.put("e", et_email.getText().toString().trim());
                    jo.put("p", et_pwd.getText().toString().trim());
                } catch (JSONException e) {
                    // If building the body fails, the error is logged and nothing is sent; loading
                    // has not yet been signalled.
                    GGLogger.log_exception(this.getClass(), e);
                    return;
                }

                // Signalled before the request starts; every result branch below either reports
                // onError or hands off to syncdataandgo, which signals loading again.
                _onEventListner.onLoadingBegin();

                GGAsyncTaskListener_v2 listner = new GGAsyncTaskListener_v2() {
                    @Override
                    public void updateMessage(String msg) {
                    }

                    @Override
                    public void onFinishedTask(GGAsyncTaskResult result) {
                        try {
                            // No connection shows the network error. Any other non-success status
                            // shows the invalid credentials message. Both messages are anchored at
                            // the email field.
                            if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION) {
                                _onEventListner.onError();
                                FWAppUtils.showError(ctx, et_email, R.string.generic_network_error);
                                return;
                            } else if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                                // The result data is cast to JSONObject. "t" is read as a string
                                // and "u" as a long, and both are stored through
                                // FWSession.setToken before the sync starts.
                                String token = ((JSONObject)result.getData()).getString("t");
                                long until = ((JSONObject)result.getData()).getLong("u");
                                FWSession.setToken(ctx, token, until);
                                syncdataandgo(true);
                            } else {
                                _onEventListner.onError();
                                FWAppUtils.showError(ctx, et_email, R.string.login_invalid_credentils);
                            }
                        } catch (JSONException e) {
                            // If either key is missing, the exception is logged here, and neither
                            // the sync nor onError is reached.
                            GGLogger.log_exception(this.getClass(), e);
                        }
                    }
                };

                // Uses the host activity as context, while ctx is used for the session and error
                // messages.
                GeolocalAsyncTask async = new GeolocalAsyncTask(listner, getActivity());
                // Task parameters are the action, the endpoint path and the JSON body as a string.
                async.execute(new String[]{GeolocalAsyncTask.ACTION_POSTJSON, "/api/usr/login/", jo.toString()});
            });

        }
        return v;
    }

}
