/*
 * Base class for the login and registration steps. Subclasses supply their layout through
 * createView and report to the host through the OnEventListner set by init. syncdataandgo runs the
 * sync action after a session is stored and maps the outcome to the listener. Success ends in
 * onSessionCreated or onRegistConfirmed depending on the flag. Failures go to onLangError or
 * onError.
 */
package pt.cytafen.waterpoints.frags.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;

public abstract class LoginRegistFrag extends Fragment {

    public interface OnEventListner {
        void onSessionCreated();

        void onRegistCreated(String email);

        void onRegistConfirmed();

        void onError();

        void onLangError();

        void onLoadingBegin();
    }

    protected OnEventListner _onEventListner;

    /**
     * Must be called before the view is used, because _onEventListner is called without null
     * checks in every subclass.
     */
    public void init(OnEventListner onEventListner) {
        _onEventListner = onEventListner;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    /**
     * Called from onCreateView for each view creation; the saved state is not passed on.
     */
    protected abstract View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container);

    /**
     * Login passes true, so success ends in onSessionCreated. Registration confirmation passes
     * false, so success ends in onRegistConfirmed.
     */
    protected void syncdataandgo(final boolean finish) {
        _onEventListner.onLoadingBegin();
        GGAsyncTaskListener_v2 listner = new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage(String msg) {
            }

            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                    if (finish) {
                        _onEventListner.onSessionCreated();
                    }else{
                        _onEventListner.onRegistConfirmed();
                    }
                } else if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR) && result.getErrorCode() == 3) {
                    _onEventListner.onLangError();
                } else {
                    _onEventListner.onError();
                    FWAppUtils.showError(getActivity(), getView(), R.string.generic_network_error);
                }
            }
        };

        GeolocalAsyncTask async = new GeolocalAsyncTask(listner, getActivity());

        // The sync action takes no parameters besides the action itself.
        async.execute(new String[]{GeolocalAsyncTask.ACTION_SYNC,});
    }
}
