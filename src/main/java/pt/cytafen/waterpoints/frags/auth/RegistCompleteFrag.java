/*
 * Shows the final registration screen; its continue button reports onSessionCreated to the host
 * listener set through init, with no server call.
 */
package pt.cytafen.waterpoints.frags.auth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import pt.cytafen.waterpoints.R;

public class RegistCompleteFrag extends LoginRegistFrag {

    @Override
    protected View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_regist_completed, container, false);
        v.findViewById(R.id.bt_continue).setOnClickListener(v1 -> {
            // The listener must already be set by init, or this tap throws.
            _onEventListner.onSessionCreated();
        });
        return v;
    }

}
