/*
 * Handles registration confirmation. The user types a code, which is sent with the email given
 * through setEmail using the confirm-account action. On success the returned session is stored,
 * and syncdataandgo(false) leads to onRegistConfirmed. No connection shows the network error; any
 * other failure shows the invalid-code message at the code field.
 */
package pt.cytafen.waterpoints.frags.auth;

import android.content.Context;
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
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;

public class RegistConfirmFrag extends LoginRegistFrag {

    /**
     * Must be set before confirm is pressed; it is passed unchanged as the task's second
     * parameter.
     */
    private String email;

    /**
     * Returns this so it can be chained right after construction.
     */
    public RegistConfirmFrag setEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    protected View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_regist_confirm, container, false);

        EditText et_code = v.findViewById(R.id.et_code);

        // Any edit restores the normal background that an empty submit replaced with the error
        // one.
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                et_code.setBackgroundResource(R.drawable.shape_textview_back);
            }

        });

        // The watcher above is attached even without a context; only the confirm button depends on
        // ctx.
        Context ctx = getContext();
        if (ctx != null) {

            v.findViewById(R.id.bt_confirm).setOnClickListener(v1 -> {
                // Unlike login, this check does not trim, so a code of only spaces passes and is
                // sent as typed.
                if (et_code.getText().toString().equals("")) {
                    et_code.setBackgroundResource(R.drawable.shape_textview_backerror);
                    return;
                }

                // Signalled before the request; every branch below either reports onError or
                // continues into syncdataandgo.
                _onEventListner.onLoadingBegin();
                GGAsyncTaskListener_v2 listner = new GGAsyncTaskListener_v2() {
                    @Override
                    public void updateMessage(String msg) {
                    }

                    @Override
                    public void onFinishedTask(GGAsyncTaskResult result) {

                        try {
                            // Success is checked first here. The session comes from "t" and "u" as
                            // in login, and the false flag makes the sync end in onRegistConfirmed
                            // instead of onSessionCreated.
                            if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                                String token = ((JSONObject)result.getData()).getString("t");
                                long until = ((JSONObject)result.getData()).getLong("u");
                                FWSession.setToken(ctx, token, until);
                                syncdataandgo(false);
                            } else if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)) {
                                _onEventListner.onError();
                                FWAppUtils.showError(ctx, et_code, R.string.generic_network_error);
                            } else {
                                _onEventListner.onError();
                                FWAppUtils.showError(ctx, et_code, R.string.recovpasswed_invalidconfirmcode);
                            }
                        } catch (JSONException e) {
                            // If either key is missing, the exception is logged, and neither the
                            // sync nor onError is reached.
                            GGLogger.log_exception(this.getClass(), e);
                        }
                    }
                };

                // Uses the fragment's context rather than the activity, unlike the login request.
                GeolocalAsyncTask async = new GeolocalAsyncTask(listner, ctx);

                // Task parameters are the action, the stored email and the untrimmed code.
                async.execute(new String[]{GeolocalAsyncTask.ACTION_CONFIRMACCOUNT, email, et_code.getText().toString()});
            });

        }
        return v;
    }

}
