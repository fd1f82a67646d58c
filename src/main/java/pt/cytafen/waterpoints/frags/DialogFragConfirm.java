/*
 * Shows a yes/no confirmation dialog. The caller sets title, message and listener on the instance
 * before showing it. onCreateView hides the title or message view when its text is empty. Each
 * button passes its choice and the current time to the listener, then dismisses. The window
 * background is transparent so only the inflated layout is drawn. A touch outside dismisses it
 * without calling the listener.
 */
package pt.cytafen.waterpoints.frags;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Objects;

import pt.cytafen.waterpoints.R;

public class DialogFragConfirm extends DialogFragment {

    public interface OnConfirmListenner{
        /**
         * timestamp is in epoch milliseconds, taken when the button is pressed.
         */
        void onConfirm(boolean confirmed, long timestamp);
    }

    private OnConfirmListenner _listenner;

    /**
     * Setters must receive non-null text because onCreateView calls equals on these fields; an
     * empty string hides the matching view.
     */
    private String _title = "";
    private String _msg = "";

    /**
     * May be left unset; both buttons check it for null and dismiss either way.
     */
    public void setOnConfirmListenner(OnConfirmListenner _listenner) {
        this._listenner = _listenner;
    }

    public DialogFragConfirm() {
    }

    /**
     * Takes no arguments, so title, message and listener exist only as fields set afterwards,
     * which is why onCreate dismisses a restored instance.
     */
    public static DialogFragConfirm newInstance() {
        DialogFragConfirm frag = new DialogFragConfirm();
        return frag;
    }

    public void setTitle(String t){
        _title = t;
    }

    public void setMessage(String t){
        _msg = t;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the activity was recreated: title, message and listener were set in code
        // and are gone, so it closes rather than ask with nothing to report to.
        if (savedInstanceState != null)
            dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null){
            // Removes the default window background so the dialog shows only the inflated layout's
            // own shape.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialogfrag_confirm, container, false);

        if(!_title.equals("")){
            ((TextView) rootView.findViewById(R.id.tv_title)).setText(_title);
        }else{
            rootView.findViewById(R.id.tv_title).setVisibility(View.GONE);
        }

        if(!_msg.equals("")){
            ((TextView) rootView.findViewById(R.id.tv_msg)).setText(_msg);
        }else{
            rootView.findViewById(R.id.tv_msg).setVisibility(View.GONE);
        }

        // Cancel reports false, OK reports true, and both dismiss afterwards, so the listener
        // fires at most once per press.
        rootView.findViewById(R.id.bt_cancel).setOnClickListener(v -> {
            if (_listenner != null) {
                _listenner.onConfirm(false, System.currentTimeMillis());
            }
            dismiss();
        });

        rootView.findViewById(R.id.bt_ok).setOnClickListener(v -> {
            if (_listenner != null) {
                _listenner.onConfirm(true, Calendar.getInstance().getTimeInMillis());
            }
            dismiss();
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clears the dialog's dismiss listener before the view is torn
        // down, so the dialog closing during teardown does not call back into the retained
        // fragment.
        if (dialog != null && getRetainInstance())
            dialog.setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The dialog is expected to exist while resumed; requireNonNull throws if it does not.
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(true);
        super.onResume();
    }
}
