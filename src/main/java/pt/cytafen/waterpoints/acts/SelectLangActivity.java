/*
 * Fetches the list of available languages from the server and shows one button per language. While
 * the request runs a loading panel is shown, and an error panel with a retry button appears if the
 * request fails. Tapping a language stores it through FWAppUtils.updateLanguage and finishes with
 * RESULT_OK, which HomeActivity treats as a signal to restart. Closing without a choice finishes
 * with the default canceled result.
 */
package pt.cytafen.waterpoints.acts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;

public class SelectLangActivity extends AppCompatActivity {
    private LinearLayout ll_langs;
    private LinearLayout ll_loading;
    private LinearLayout ll_error;
    private LayoutInflater inflater;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);

        ll_langs = findViewById(R.id.ll_langs);
        ll_error = findViewById(R.id.ll_error);
        ll_loading = findViewById(R.id.ll_loading);

        findViewById(R.id.bt_retry).setOnClickListener(view -> get_langs_from_server());
        this.inflater = LayoutInflater.from(this);
        findViewById(R.id.bt_close).setOnClickListener(view -> finish());

        get_langs_from_server();
    }

    private void get_langs_from_server() {
        // Only a successful fetch hides the error panel, in buildLangButtons, so during a retry
        // the earlier error panel stays visible under the loading panel.
        ll_loading.setVisibility(View.VISIBLE);
        GGAsyncTaskListener_v2 _tListener = new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                ll_loading.setVisibility(View.GONE);
                if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                    // The request asks for a JSARRAY response, so success data is cast straight to
                    // JSONArray.
                    buildLangButtons((JSONArray) result.getData());
                } else {
                    ll_error.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void updateMessage(String nmessage) {/*nothing to do here*/}
        };

        new GeolocalAsyncTask(_tListener, this)
                .execute(GeolocalAsyncTask.ACTION_POSTJSON, "/api/pois/langs/", "", "JSARRAY");
    }

    private void buildLangButtons(JSONArray langs) {
        ll_error.setVisibility(View.GONE);
        // Old buttons are removed first, so a repeated fetch does not duplicate the list.
        ll_langs.removeAllViews();

        String lang = FWAppUtils.getLanguage(this);

        try {
            // Each entry needs string keys "l" (button text) and "c" (stored code). A missing key
            // throws, which stops the loop and logs the error, and the buttons already added stay.
            for (int i = 0; i < langs.length(); i++) {
                JSONObject currentLang = langs.getJSONObject(i);
                Button btn = (Button) inflater.inflate(R.layout.include_lang_select_item, ll_langs, false);
                btn.setText(currentLang.getString("l"));
                btn.setTag(currentLang.getString("c"));
                // The button for the language already in use is disabled.
                btn.setEnabled(!lang.equals(currentLang.getString("c")));

                btn.setOnClickListener(view -> {
                    FWAppUtils.updateLanguage(getApplicationContext(), (String) view.getTag());
                    setResult(RESULT_OK);
                    finish();
                });

                ll_langs.addView(btn);
            }

        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
        }


    }


}
