/*
 * Shows a subclass's content only when a session exists. getRootView places the subclass layout
 * inside a shared frame. If FWSession holds a token it calls buildUI at once; otherwise it shows a
 * panel with login and register buttons. Those buttons start LoginRegistActivity for a result. A
 * RESULT_OK returned under the same request code hides the panel and builds the UI then.
 * Subclasses call getRootView while creating their view and can reach their own layout through
 * childView in buildUI.
 */
package pt.cytafen.waterpoints.frags;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.auth.LoginRegistActivity;
import pt.cytafen.waterpoints.utils.FWSession;

public abstract class CheckSessionFrag extends Fragment {

    /**
     * Marks the auth activity launch so onActivityResult can pick out its result; results with any
     * other code go to the superclass.
     */
    private static final  int AUTH_REQUEST_CODE = 356;

    /**
     * The subclass layout, already attached to content_frame, set before buildUI can run.
     */
    protected View childView;
    private RelativeLayout rl_needsesstion;

    protected abstract void buildUI();

    public View getRootView(int viewId, LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.activity_checksession, container, false);

        /* Insert the content layout to the container */
        childView = inflater.inflate(viewId, v.findViewById(R.id.content_frame), true);

        rl_needsesstion = v.findViewById(R.id.ll_needsesstion);
        // The layout's close button is not used by this screen.
        v.findViewById(R.id.bt_sessclose).setVisibility(View.GONE);

        // With no context, no listeners are set, the panel visibility is left untouched and
        // buildUI is not called.
        Context ctx = getContext();
        if (ctx != null){
            // Both buttons open the same activity and differ only in the "cid" extra: 1 for login,
            // 2 for register.
            v.findViewById(R.id.bt_login).setOnClickListener(v1 -> startActivityForResult(new Intent(ctx, LoginRegistActivity.class).putExtra("cid", 1), AUTH_REQUEST_CODE));
            v.findViewById(R.id.bt_regist).setOnClickListener(v1 -> startActivityForResult(new Intent(ctx, LoginRegistActivity.class).putExtra("cid", 2), AUTH_REQUEST_CODE));

            if(FWSession.getToken(ctx) == null){
                rl_needsesstion.setVisibility(View.VISIBLE);
            }else {
                rl_needsesstion.setVisibility(View.GONE);
                buildUI();
            }
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled auth or any other request code falls through to the superclass, so the login
        // panel stays visible.
        if (requestCode == AUTH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            rl_needsesstion.setVisibility(View.GONE);
            buildUI();
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
