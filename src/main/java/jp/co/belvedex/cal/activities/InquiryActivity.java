/*
 * Hosts a single inquiry form in a navigation activity and sends it to the report API. The
 * fragment's send button in the navigation bar is enabled only while the fragment is resumed and
 * the content field has text. Tapping it disables the button, builds a form-encoded POST with the
 * user's environment, contact and content, and runs it on the app's async executor behind a
 * progress dialog. When the request finishes, the dialog is dismissed, a success or failure
 * message is shown and the button is re-enabled; confirming a success closes the activity.
 */
package jp.co.belvedex.cal.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.GoogleApiBuilder;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.listener.SimpleTextWatcher;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.HttpSendRequest;
import jp.co.belvedex.request.HttpSendRequestImplURLConnection;
import jp.co.belvedex.request.RequestBody;
import jp.co.belvedex.request.SendRequest;

import org.apache.http.NameValuePair;

public class InquiryActivity extends NavigationActivity {

    /*------------------------------------------*
     * constants
     *------------------------------------------*/
    private static final boolean LOG        = false;
    private static final boolean ENABLE_LOG = true;

    @Override
    protected NavigatedFragment getRootFragment() {
        InquiryFragment f = new InquiryFragment();
        return f;
    }

    /**
     * Holds the content and contact fields; the contact field starts with the current user's email
     * and can be edited.
     */
    public static class InquiryFragment extends NavigatedFragment {

        private View mRootView = null;

        private EditText mContentField = null;
        private EditText mContactField = null;

        /**
         * UI updates are posted to the main looper so they run on the UI thread whichever thread
         * delivers the callback.
         */
        private final SendRequest.Callback onSendFinished = new SendRequest.Callback() {
            @Override
            public void onSendFinished(boolean succeeded, SendRequest request) {
                ((InquiryActivity) getActivity()).postDismissProgressDialog();
                RawData response = request.getResponse();
                if (response != null) {
                    response.getStringData();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finishedSendingReport(succeeded);
                        // The button is re-enabled even after success, until the user confirms and
                        // the activity finishes.
                        getNavigationParent().getNavigation().getRightButton().setEnabled(true);
                    }
                });
            }
        };

        private final TextWatcher onContentEdit = new SimpleTextWatcher(this) {
            @Override
            public void onEditText(Editable s) {
                updateUI();
            }
        };

        private final View.OnClickListener onSendClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks repeat sends while one is in flight; the finish
                // callback enables it again.
                v.setEnabled(false);
                sendInquiry();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            mRootView = inflater.inflate(R.layout.activity_inquiry, container, false);
            mContentField = (EditText) mRootView.findViewById(R.id.inquiry_field_content);
            mContactField = (EditText) mRootView.findViewById(R.id.inquiry_field_address);
            mContentField.addTextChangedListener(onContentEdit);

            final User user = SyncAppBase.getInstance(getActivity()).getCurrentUser();
            mContactField.setText(user.getEmail());

            return mRootView;
        }

        @Override
        public void onAttachedToNavigation(NavigationBar navigation) {
            navigation.setTitle(R.string.label_send);
            navigation.setRightButtonTitle(R.string.label_send, NavigationBar.NavigationButtonStyle.SAVE, onSendClick);

        }

        @Override
        public void onResume() {
            super.onResume();
            // Text changes before resume are ignored by updateUI, so the button state is set here.
            updateUI();
        }

        /*------------------------------------------*
         * business logic
         *------------------------------------------*/
        final void sendInquiry() {
            final User user = SyncAppBase.getInstance(getActivity()).getCurrentUser();
            final GoogleApiBuilder.API api = GoogleApiBuilder.API.SEND_REPORT;
            final GoogleApiBuilder builder = new GoogleApiBuilder(api);
            final Location l = new Location(builder.createUri());

            final List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            final String contact = mContactField.getText().toString();
            final String content = mContentField.getText().toString();
            // Contact and content go into the same parameter list as the environment values, all
            // sent in the body.
            GoogleApiBuilder.addEnvironmentalParams(getActivity(), postParams, user, contact, content);

            final HttpSendRequest request =
                    new HttpSendRequestImplURLConnection(l, onSendFinished);

            // parameters added to HTTP body
            final RequestBody body = new RequestBody();
            ApiUtils.addFormParamsToBody(body, postParams, false, false, true);
            // The endpoint's own query parameters go on the URL unencoded, separate from the form
            // body.
            request.setParams(builder.queryParams());
            request.setEncodeQueryParams(false);
            request.setRequestBody(body);

            ((InquiryActivity) getActivity()).showProgressDialog(R.string.message_connecting);

            // Returns at once; the outcome arrives in onSendFinished.
            SyncAppBase.getInstance(getActivity()).getAsyncTaskExecutor().execute(request);
        }

        final void updateUI() {
            // Skipped while not resumed; onResume calls it again so the button state catches up.
            if (!isResumed())
                return;
            Editable content = mContentField != null ? mContentField.getText() : null;
            // Only empty content disables sending; the contact field is not checked.
            boolean enabled = content != null && content.length() > 0;
            getNavigationParent().getNavigation().getRightButton().setEnabled(enabled);
        }

        final void finishedSendingReport(boolean succeeded) {
            final int messageId = succeeded ?
                    R.string.message_send_report_succeeded : R.string.message_send_report_failed;
            final Runnable onConfirm = new Runnable() {
                @Override
                public void run() {
                    // After a failure, confirming only closes the dialog, leaving the form as
                    // filled in for another try.
                    if (succeeded) {
                        getActivity().finish();
                    }
                }
            };
            ((InquiryActivity) getActivity()).showMessageDialog(messageId, onConfirm);
        }

    }
}
