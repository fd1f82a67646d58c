/*
 * Acts as the single listener for every auth fragment it shows. Fragments report loading, errors
 * and progress through the OnEventListner callbacks, and the activity swaps fragments or closes in
 * response. Registration moves on to a confirm step that carries the e-mail, then to a completion
 * screen. onLoadingBegin shows the shared loading view, and every other callback hides it except
 * onSessionCreated, which closes the screen.
 */
package pt.cytafen.waterpoints.acts.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.SelectLangActivity;
import pt.cytafen.waterpoints.frags.auth.LoginFrag;
import pt.cytafen.waterpoints.frags.auth.LoginRegistFrag;
import pt.cytafen.waterpoints.frags.auth.RegistCompleteFrag;
import pt.cytafen.waterpoints.frags.auth.RegistConfirmFrag;
import pt.cytafen.waterpoints.frags.auth.RegistFrag;

/**
 * Hosts the auth fragments: extra "cid" 1 (default) opens login, 2 registration. Returns
 * RESULT_OK once a session is created.
 */
public class LoginRegistActivity extends AppCompatActivity implements LoginRegistFrag.OnEventListner {

    private View ll_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginregist);

        ll_loading = findViewById(R.id.ll_loading);
        ll_loading.setVisibility(View.GONE);

        // Any cid other than 2, including a missing extra, opens login.
        if (getIntent().getIntExtra("cid", 1) == 2)
            showFrag(new RegistFrag());
        else
            showFrag(new LoginFrag());
    }

    /**
     * Every fragment gets this activity as its listener before it is shown.
     */
    private void showFrag(LoginRegistFrag frag) {
        frag.init(this);
        // replace, not add, keeps one auth fragment in the frame at a time; with no back-stack
        // entry, Back leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_authcontent, frag)
                .commit();
    }

    @Override
    public void onSessionCreated() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRegistCreated(String email) {
        ll_loading.setVisibility(View.GONE);
        showFrag(new RegistConfirmFrag().setEmail(email));
    }

    @Override
    public void onRegistConfirmed() {
        ll_loading.setVisibility(View.GONE);
        showFrag(new RegistCompleteFrag());
    }

    @Override
    public void onError() {
        ll_loading.setVisibility(View.GONE);
    }

    @Override
    public void onLangError() {
        ll_loading.setVisibility(View.GONE);
        startActivity(new Intent(this, SelectLangActivity.class));
    }

    @Override
    public void onLoadingBegin() {
        ll_loading.setVisibility(View.VISIBLE);
    }
}
