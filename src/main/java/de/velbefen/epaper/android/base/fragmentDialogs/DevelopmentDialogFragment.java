/*
 * Developer panel built entirely in onCreateView. It shows the notification registration id and
 * the auth token with buttons that mail them, and it can override the web templates URL, the HTML
 * issue package download URLs and the server domain. All settings are read from and written to
 * AppContext.prefs(). The radio groups write their choice to prefs as soon as a button is checked,
 * while the URL fields are stored only when their buttons are pressed. Token reset and domain
 * restart clear the stored user and restart the process through an alarm followed by System.exit.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class DevelopmentDialogFragment extends AbstractDialogFragment {

    public static final String TAG = "DEVELOPMENT_DIALOG_FRAGMENT";

    /**
     * The stored choice of which overridden issue URL applies; NONE is also written by the
     * stop-override button.
     */
    public static enum HtmlIssueDownloadUrlType {
        NONE, OFFLINE, ONLINE;
    }

    /**
     * Stored server choice; CUSTOM uses the URL that the domain restart button saves.
     */
    public static enum ServerDomain {
        DEMO, STAGING, LIVE, CUSTOM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.dialog_development, container, false);

        // Posting waits until the view is attached and has a window token, because hiding the
        // keyboard needs that token.
        root.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        });

        // The summary holds only the notification token line plus a blank line; the send_mail
        // button mails it as the body.
        final StringBuilder summary = new StringBuilder();

        //notification token

        final TextView notificationToken = (TextView)root.findViewById(R.id.notification_token);
        // If no registration id is stored, string concatenation shows the text "null".
        String notificationTokenText = getString(R.string.notification_token) + " " + AppContext.prefs().getNotificationRegId();
        notificationToken.setText(notificationTokenText);
        summary.append(notificationTokenText + "\n\n");

        Button mail = (Button)root.findViewById(R.id.send_mail);
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mail is sent with an empty recipient array, a fixed subject and the summary
                // as its body; the chooser title comes from a string resource.
                IntentUtil.mail(getActivity(), new String[] {}, "epaper dev info (notification token)", summary.toString(), getString(R.string.app_chooser));
            }
        });

        //user token

        final TextView token = (TextView)root.findViewById(R.id.token);
        // Read once when the view is built; after a reset the app restarts, so the text is never
        // shown stale.
        final String tokenString = "Token: " + AppContext.prefs().getAuthToken();
        token.setText(tokenString);

        Button mailToken = (Button)root.findViewById(R.id.token_send_mail);
        mailToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.mail(getActivity(), new String[] {}, "epaper dev info (token)", tokenString, getString(R.string.app_chooser));
            }
        });
        Button resetToken = (Button)root.findViewById(R.id.token_reset);
        resetToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored user before the restart on this path too, the same as the
                // domain restart does.
                AppContext.prefs().cleanUser();
                restartApp();
            }
        });

        // Web Templates

        final EditText edit = (EditText)root.findViewById(R.id.web_templates_url);
        // Prefills the field with the URL that NewsActivity currently reports.
        edit.setText(NewsActivity.getWebTemplatesUrl());

        Button reset = (Button)root.findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.prefs().clearWebTemplatesOverriddenUrl();
                // Reads the URL again after clearing, so the field shows whatever applies without
                // an override.
                edit.setText(NewsActivity.getWebTemplatesUrl());
            }
        });

        Button show = (Button)root.findViewById(R.id.show);
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The parsed form of the text is stored. Any exception keeps the dialog open
                    // and shows a toast; on success the news activity starts and the dialog
                    // closes.
                    Uri uri = Uri.parse(edit.getText().toString());
                    AppContext.prefs().setWebTemplatesOverriddenUrl(uri.toString());
                    IntentUtil.startNewsActivity(getActivity());
                    dismiss();
                } catch(Exception ex) {
                    Toast.makeText(getActivity(), "Invalid url.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // HTML issue package

        final EditText editHtmlOfflineIssue = (EditText) root.findViewById(R.id.html_issue_offline_url);
        final EditText editHtmlOnlineIssue = (EditText) root.findViewById(R.id.html_issue_online_url);
        final RadioButton radioNone = (RadioButton) root.findViewById(R.id.html_issue_radio_none);
        final RadioButton radioOffline = (RadioButton) root.findViewById(R.id.html_issue_radio_offline);
        final RadioButton radioOnline = (RadioButton) root.findViewById(R.id.html_issue_radio_online);

        editHtmlOfflineIssue.setText(
                getEditTextUrlValue(AppContext.prefs().getHtmlIssueOverriddenDownloadUrlOffline()));
        editHtmlOnlineIssue.setText(
                getEditTextUrlValue(AppContext.prefs().getHtmlIssueOverriddenDownloadUrlOnline()));

        Button stopOverrideHtmlIssue = (Button)root.findViewById(R.id.html_issue_reset);
        stopOverrideHtmlIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the type is reset, and the stored URLs stay for later use. Checking
                // radioNone also fires the radio listener, which writes NONE again.
                AppContext.prefs().setHtmlIssueOverriddenUrlType(HtmlIssueDownloadUrlType.NONE);
                radioNone.setChecked(true);
            }
        });

        Button saveHtmlIssue = (Button)root.findViewById(R.id.html_issue_save);
        saveHtmlIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two fields are handled independently. If the offline field is empty and the
                // online one is valid, the online URL is still saved, one toast appears and the
                // dialog stays open. The dialog closes only when both are stored.
                boolean ok = true;

                String url = editHtmlOfflineIssue.getText().toString();
                if(TextUtils.isEmpty(url)) {
                    Toast.makeText(getActivity(), "Invalid url for offline package.", Toast.LENGTH_LONG).show();
                    ok = false;
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        AppContext.prefs().setHtmlIssueOverriddenDownloadUrlOffline(uri.toString());
                    } catch(Exception ex) {
                        ok = false;
                        Toast.makeText(getActivity(), "Invalid url for offline package.", Toast.LENGTH_LONG).show();
                    }
                }

                url = editHtmlOnlineIssue.getText().toString();
                if(TextUtils.isEmpty(url)) {
                    Toast.makeText(getActivity(), "Invalid url for online package.", Toast.LENGTH_LONG).show();
                    ok = false;
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        AppContext.prefs().setHtmlIssueOverriddenDownloadUrlOnline(uri.toString());
                    } catch(Exception ex) {
                        ok = false;
                        Toast.makeText(getActivity(), "Invalid url for online package.", Toast.LENGTH_LONG).show();
                    }
                }

                if(ok) {
                    dismiss();
                }
            }
        });

        final HtmlIssueDownloadUrlType type = AppContext.prefs().getHtmlIssueOverriddenDownloadUrlType();
        // The radio state is set before the listeners are attached at the lines below, so this
        // first check does not write the value back to prefs.
        switch(type) {
            case ONLINE:
                radioOnline.setChecked(true);
                break;
            case OFFLINE:
                radioOffline.setChecked(true);
                break;
            case NONE:
            default:
                radioNone.setChecked(true);
                break;
        }

        // One listener serves all three buttons and tells them apart by view id.
        final RadioListenerIssueDownloadUrl radioListener = new RadioListenerIssueDownloadUrl();
        radioNone.setOnCheckedChangeListener(radioListener);
        radioOnline.setOnCheckedChangeListener(radioListener);
        radioOffline.setOnCheckedChangeListener(radioListener);

        //Domain settings

        final RadioGroup radioGroup = (RadioGroup)root.findViewById(R.id.domain_radio_group);

        final RadioButton radioDemo = (RadioButton)root.findViewById(R.id.domain_demo);

        final RadioButton radioStaging = (RadioButton)root.findViewById(R.id.domain_staging);
        // Hides the staging option when its backend URL resource is empty; if STAGING is the
        // stored domain, it is still checked below.
        if(TextUtils.isEmpty(getResources().getString(R.string.backend_url_staging))) {
            radioStaging.setVisibility(View.GONE);
        }

        final RadioButton radioLive = (RadioButton)root.findViewById(R.id.domain_live);

        final RadioButton radioCustom = (RadioButton)root.findViewById(R.id.domain_custom);
        final EditText customDomainUrl = (EditText)root.findViewById(R.id.domain_custom_url);
        customDomainUrl.setText(getEditTextUrlValue(AppContext.prefs().getServerDomainCustomUrl()));

        Button domainRestart = (Button)root.findViewById(R.id.domain_restart);
        domainRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the custom choice needs a URL. The other choices were saved by the radio
                // listener when they were checked, so for them this button only clears the user
                // and restarts.
                if( radioGroup.getCheckedRadioButtonId() == R.id.domain_custom ) {
                    final String url = customDomainUrl.getText().toString();
                    if(TextUtils.isEmpty(url)) {
                        Toast.makeText(getActivity(), "Invalid url for custom domain.", Toast.LENGTH_LONG).show();
                        // Returns before cleanUser and the restart, so an empty custom URL leaves
                        // the app running unchanged.
                        return;
                    }

                    try {
                        Uri uri = Uri.parse(url);
                        AppContext.prefs().setServerDomainCustomUrl(uri.toString());
                    } catch(Exception ex) {
                        Toast.makeText(getActivity(), "Invalid url for custom domain.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                AppContext.prefs().cleanUser();
                restartApp();
            }
        });

        ServerDomain currentServerDomain = AppContext.prefs().getServerDomain();
        // The stored domain is shown before the listeners are attached; LIVE is also the fallback
        // for any unmatched value.
        switch(currentServerDomain) {
            case STAGING:
                radioStaging.setChecked(true);
                break;
            case CUSTOM:
                radioCustom.setChecked(true);
                break;
            case DEMO:
                radioDemo.setChecked(true);
                break;
            case LIVE:
            default:
                radioLive.setChecked(true);
                break;
        }

        final RadioListenerDomain radioListenerDomain = new RadioListenerDomain();
        radioDemo.setOnCheckedChangeListener(radioListenerDomain);
        radioStaging.setOnCheckedChangeListener(radioListenerDomain);
        radioLive.setOnCheckedChangeListener(radioListenerDomain);
        radioCustom.setOnCheckedChangeListener(radioListenerDomain);

        return root;
    }

    private void restartApp() {
        Class launchClass = AppContext.modConfig().getLaunchActivity();
        // Builds the launch intent for the activity class from the module configuration, using a
        // fixed request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 546661919, new Intent(getActivity(), launchClass), Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        // The alarm must be set before the process exits: 100 ms later AlarmManager starts the
        // launch activity in a new process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    private String getEditTextUrlValue(String fromPrefs) {
        return fromPrefs == null ? "http://" : fromPrefs;
    }

    /**
     * Saves the domain as soon as a button becomes checked. The unchecked callback from the
     * previously selected button and any unknown id are ignored.
     */
    private class RadioListenerDomain implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                if(buttonView.getId() == R.id.domain_demo) {
                    AppContext.prefs().setServerDomain(ServerDomain.DEMO);
                } else if(buttonView.getId() == R.id.domain_staging) {
                    AppContext.prefs().setServerDomain(ServerDomain.STAGING);
                } else if(buttonView.getId() == R.id.domain_live) {
                    AppContext.prefs().setServerDomain(ServerDomain.LIVE);
                } else if(buttonView.getId() == R.id.domain_custom) {
                    AppContext.prefs().setServerDomain(ServerDomain.CUSTOM);
                }
            }
        }
    }

    /**
     * Same pattern for the issue URL type: a check is stored immediately, and unchecks are
     * ignored.
     */
    private class RadioListenerIssueDownloadUrl implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                if(buttonView.getId() == R.id.html_issue_radio_none) {
                    AppContext.prefs().setHtmlIssueOverriddenUrlType(HtmlIssueDownloadUrlType.NONE);
                } else if(buttonView.getId() == R.id.html_issue_radio_offline) {
                    AppContext.prefs().setHtmlIssueOverriddenUrlType(HtmlIssueDownloadUrlType.OFFLINE);
                } else if(buttonView.getId() == R.id.html_issue_radio_online) {
                    AppContext.prefs().setHtmlIssueOverriddenUrlType(HtmlIssueDownloadUrlType.ONLINE);
                }
            }
        }
    }
}
