/*
 * Builds the sign-up form and turns it into an account-creation request. Links inside the terms
 * sentence are sent to one of two web pages. Each field's error background is reset as soon as the
 * user edits it. The sign-in button checks the fields one at a time and stops at the first
 * failure. When all checks pass, it starts a GeolocalAsyncTask with ACTION_CREATEACCOUNT and
 * reports loading, failure or success through _onEventListner, which is inherited from
 * LoginRegistFrag. None of this wiring is added when getContext() returns null, and then the
 * inflated view is returned without listeners.
 */
package pt.cytafen.waterpoints.frags.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.server.GeolocalAsyncTask;
import pt.cytafen.waterpoints.utils.FWAppUtils;

public class RegistFrag extends LoginRegistFrag {

    /**
     * Movement method that finds which URLSpan a finger lifts on and hands its raw href to
     * onLinkClick.
     */
    private abstract static class TextViewLinkHandler extends LinkMovementMethod {
        public abstract void onLinkClick(String url);

        @Override
        public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
            // Only a finger lift is resolved to a link, so down and move events keep the default
            // behaviour.
            if (event.getAction() != MotionEvent.ACTION_UP)
                return super.onTouchEvent(widget, text, event);

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point from view coordinates into text-layout coordinates by
            // removing padding and adding scroll. For example, a touch at x=120 with 16 px left
            // padding and no horizontal scroll becomes x=104 in the layout.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // The layout first picks the text line under y, then the character offset on that line
            // nearest to x.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range at the offset returns every URLSpan that covers that character.
            // Only the first span is used if several overlap.
            URLSpan[] link = text.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                onLinkClick(link[0].getURL());
            }
            // Returning true consumes every lift, even one that misses a link. The superclass
            // therefore never gets the lift and never opens the span's href itself.
            return true;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_regist, container, false);
        final EditText et_nick = rootView.findViewById(R.id.et_uname);
        final EditText et_email = rootView.findViewById(R.id.et_email);
        final EditText et_pwd = rootView.findViewById(R.id.et_pwd);
        final EditText et_pwdconfirm = rootView.findViewById(R.id.et_pwdconfirm);
        final TextView tv_pwderror = rootView.findViewById(R.id.tv_pwderror);
        final CheckBox cb_terms = rootView.findViewById(R.id.cb_termsandconditions);

        final Context c = getContext();
        if (c != null) {

            TextView tv_aceptterms = rootView.findViewById(R.id.tv_aceptterms);
            // The terms sentence is an HTML string resource, so its anchors become URLSpans for
            // the handler below.
            tv_aceptterms.setText(Html.fromHtml(getString(R.string.regist_accpeteconditions_text)));
            tv_aceptterms.setClickable(true);
            tv_aceptterms.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String url) {
                    // An href of exactly "#TERMS" opens the terms page. Any other href opens the
                    // privacy page. Both requests carry the app language as a query parameter.
                    if (url.equals("#TERMS")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://spring-map.example/terms?l=" + FWAppUtils.getLanguage(c))));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://spring-map.example/privacy?l=" + FWAppUtils.getLanguage(c))));
                    }
                }
            });

            // Editing the confirmation clears its error background and hides the mismatch message
            // that the sign-in check shows.
            et_pwdconfirm.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    et_pwdconfirm.setBackgroundResource(R.drawable.shape_textview_back);
                    tv_pwderror.setVisibility(View.GONE);
                }
            });

            // Editing the password also resets the confirmation's background, because a mismatch
            // flagged earlier may no longer hold.
            et_pwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    et_pwd.setBackgroundResource(R.drawable.shape_textview_back);
                    et_pwdconfirm.setBackgroundResource(R.drawable.shape_textview_back);
                }
            });

            et_email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    et_email.setBackgroundResource(R.drawable.shape_textview_back);
                }
            });

            et_nick.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    et_nick.setBackgroundResource(R.drawable.shape_textview_back);
                }
            });

            // Checks run in a fixed order: nickname, email, password, confirmation match, then
            // terms. Only the first failing field is marked on each click. All empty checks use
            // trimmed text, so input that is only spaces counts as empty.
            rootView.findViewById(R.id.bt_singin).setOnClickListener(view -> {
                String nick = et_nick.getText().toString().trim();
                if (nick.equals("")) {
                    et_nick.setBackgroundResource(R.drawable.shape_textview_backerror);
                } else {
                    final String email = et_email.getText().toString().trim();
                    if (email.equals("")) {
                        et_email.setBackgroundResource(R.drawable.shape_textview_backerror);
                    } else {
                        if (et_pwd.getText().toString().trim().equals("")) {
                            et_pwd.setBackgroundResource(R.drawable.shape_textview_backerror);
                        } else {
                            // Both are compared after trimming, as the password is sent trimmed.
                            if (!et_pwd.getText().toString().trim().equals(et_pwdconfirm.getText().toString().trim())) {
                                et_pwdconfirm.setBackgroundResource(R.drawable.shape_textview_backerror);
                                tv_pwderror.setVisibility(View.VISIBLE);
                            } else {
                                if (!cb_terms.isChecked()) {
                                    // An unchecked terms box shows the message anchored to the
                                    // checkbox instead of changing a background.
                                    FWAppUtils.showError(c, cb_terms, R.string.regist_must_accept_terms);
                                } else {
                                    // The trimmed nickname is split at the first space into first
                                    // name and remaining name. For example, "Ana Maria Silva"
                                    // gives ["Ana", "Maria Silva"], while "Ana" gives ["Ana"], and
                                    // the second name is then sent as an empty string. The extra
                                    // trim removes repeated spaces, so "Ana  Silva" sends "Silva".
                                    String[] names = et_nick.getText().toString().trim().split(" ", 2);

                                    // Loading is signalled before the task starts. Every result
                                    // branch below then ends it with either onError or
                                    // onRegistCreated.
                                    _onEventListner.onLoadingBegin();
                                    GeolocalAsyncTask att = new GeolocalAsyncTask(new GGAsyncTaskListener_v2() {
                                        @Override
                                        public void onFinishedTask(GGAsyncTaskResult result) {
                                            // A connection failure and a server error both call
                                            // onError but show different messages. Any other
                                            // status counts as success and passes the email to
                                            // onRegistCreated.
                                            if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR_NO_CONECTION)) {
                                                _onEventListner.onError();
                                                FWAppUtils.showError(c, cb_terms, R.string.generic_network_error);

                                            } else {
                                                if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR)) {
                                                    _onEventListner.onError();
                                                    FWAppUtils.showError(c, cb_terms, R.string.regist_error);
                                                } else {
                                                    _onEventListner.onRegistCreated(email);
                                                }
                                            }
                                        }

                                        @Override
                                        public void updateMessage(String message) {

                                        }
                                    }, c);
                                    // After ACTION_CREATEACCOUNT, the arguments are first name,
                                    // remaining name, email and trimmed password, in that order.
                                    att.execute(GeolocalAsyncTask.ACTION_CREATEACCOUNT, names[0].trim(), names.length > 1 ? names[1].trim() : "", email, et_pwd.getText().toString().trim());
                                }

                            }
                        }
                    }
                }
            });
        }
        return rootView;
    }
}
