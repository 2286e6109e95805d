/*
 * Hosts the settings screens as four tab fragments selected by a RadioGroup. The first time a tab
 * is selected, its fragment is created and added to index_holder under a fixed tag. Later
 * selections find it by that tag and show it while hiding all others, so each fragment stays alive
 * between tab switches. The account fragment is added when the activity is created. While resumed,
 * the activity observes InternetConnectionReceiver and shows or clears crouton banners on
 * connection changes, and onResume also checks the internet once and the server on a background
 * thread.
 */
package com.evronex.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import com.evronex.broadcastreceivers.InternetConnectionReceiver;
import com.evronex.client.Logger;
import com.evronex.common.CommunicationManager;
import com.evronex.common.ExceptionHandler;
import com.evronex.icrypt.DlgAboutScreen_;
import com.evronex.icrypt.R;
import com.evronex.icrypt.iCryptActivity;
import com.evronex.icrypt.iCryptApp;
import com.evronex.models.NetworkStatusModel;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SettingContainerActivity extends iCryptActivity implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, Observer {

    /**
     * The fragment manager is fetched in onCreate, and each helper fetches it again if it is null.
     */
    private FragmentManager      fragmentAppManager;
    /**
     * These tags identify each tab's fragment; checkFragmentExistance looks them up to decide
     * between adding a new fragment and showing an existing one.
     */
    private static final String FRAGMENT_TAG_GENERAL = "fragment_tag_general";
    private static final String FRAGMENT_TAG_SECURITY = "fragment_tag_security";
    private static final String FRAGMENT_TAG_PRIVACY = "fragment_tag_privacy";
    private static final String FRAGMENT_TAG_ACCOUNT = "fragment_tag_account";
    private RadioButton          radio_general;
    private RadioButton          radio_security;
    private RadioButton          radio_privacy;
    private RadioButton          radio_account;
    private ImageButton          btn_inbox_setting;
    /**
     * Package-private; onClick compares the clicked view with it by identity.
     */
    LinearLayout                 setting_back;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings_container);
        fragmentAppManager = getSupportFragmentManager();

        setScreenViews();
    }

    private void setScreenViews() {
        Typeface custom_font = iCryptApp.getCustomFont();
        btn_inbox_setting = (ImageButton) findViewById(R.id.btn_inbox_setting);
        btn_inbox_setting.setOnClickListener(this);

        setting_back = (LinearLayout) findViewById(R.id.setting_back);
        setting_back.setOnClickListener(this);

        radio_general = (RadioButton) findViewById(R.id.radio_general);
        radio_general.setTypeface(custom_font);
        radio_security = (RadioButton) findViewById(R.id.radio_security);
        radio_security.setTypeface(custom_font);
        radio_privacy = (RadioButton) findViewById(R.id.radio_privacy);
        radio_privacy.setTypeface(custom_font);
        radio_account = (RadioButton) findViewById(R.id.radio_account);
        radio_account.setTypeface(custom_font);

        RadioGroup radioGroupTabs = (RadioGroup) findViewById(R.id.radiogroup_tabs);
        radioGroupTabs.setOnCheckedChangeListener(this);

        // The account fragment is added at creation without waiting for a radio selection.
        Fragment fragment = FragmentSettingsAccount.newInstance();
        addFragmentFunc(fragment, FRAGMENT_TAG_ACCOUNT, null);
    }

    /**
     * Method checkFragmentExistance used to check existance of fragment using specific fragment tag.
     * 
     * @param fragmentTag of fragment tag
     * @return the fragment with this tag, or null
     */
    private Fragment checkFragmentExistance(String fragmentTag) {
        // Returns null both when no fragment has the tag and when the lookup throws, and callers
        // then create and add a new fragment.
        Fragment fragment = null;
        try {
            if (fragmentAppManager == null) {
                fragmentAppManager = getSupportFragmentManager();
            }
            fragment = fragmentAppManager.findFragmentByTag(fragmentTag);
        } catch (Exception e) {
            Logger.printException(e);
        }
        return fragment;
    }

    /**
     * Method showFragmentFunc used to show fragment.
     * 
     * @param fragment
     * @param bundle
     */
    private void showFragmentFunc(Fragment fragment, Bundle bundle) {
        try {
            if (fragmentAppManager == null) {
                fragmentAppManager = getSupportFragmentManager();
            }
            FragmentTransaction fragmentTransaction = fragmentAppManager.beginTransaction();
            // Every fragment, the target included, is hidden first; the later show in the same
            // transaction leaves the target visible.
            hideAllOtherFragments(fragmentTransaction);
            if (bundle != null) {
                // Every caller in this class passes null, so this argument merge does not run.
                fragment.getArguments().putAll(bundle);
            }
            fragmentTransaction.show(fragment);
            // commit schedules the transaction to run later on the main thread. Any exception here
            // is logged and swallowed, leaving the visible tab as it was.
            fragmentTransaction.commit();
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Method addFragmentFunc used to add fragment.
     * 
     * @param fragment
     * @param tag
     * @param bundle
     */
    private void addFragmentFunc(Fragment fragment, String tag, Bundle bundle) {
        try {
            if (fragmentAppManager == null) {
                fragmentAppManager = getSupportFragmentManager();
            }
            FragmentTransaction fragemntTransection = fragmentAppManager.beginTransaction();
            // Hiding all existing fragments before the add leaves only the newly added one
            // visible.
            hideAllOtherFragments(fragemntTransection);

            if (bundle != null) {
                fragment.getArguments().putAll(bundle);
            }
            // The tag given here is what checkFragmentExistance later finds.
            fragemntTransection.add(R.id.index_holder, fragment, tag);
            fragemntTransection.commit();

        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * Method hideAllOtherFragments used to hide other fragment.
     * 
     * @param fragemntTransection
     */
    private void hideAllOtherFragments(FragmentTransaction fragemntTransection) {
        try {
            // getFragments can return null when no fragment has been added yet, and the loop is
            // then skipped.
            List<Fragment> allFragments = fragmentAppManager.getFragments();
            if (allFragments != null) {
                for (int i = 0; i < allFragments.size(); i++) {
                    fragemntTransection.hide(allFragments.get(i));
                }
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Each branch repeats the same find-or-add pattern for one tab; a checkedId matching no
        // radio button does nothing.
        if (checkedId == radio_general.getId()) {
            try {

                Fragment fragment = checkFragmentExistance(FRAGMENT_TAG_GENERAL);
                if (fragment == null) {
                    fragment = FragmentSettingsGeneral.newInstance();
                    addFragmentFunc(fragment, FRAGMENT_TAG_GENERAL, null);
                } else {
                    showFragmentFunc(fragment, null);
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
        } else if (checkedId == radio_security.getId()) {
            try {
                Fragment fragment = checkFragmentExistance(FRAGMENT_TAG_SECURITY);
                if (fragment == null) {
                    fragment = FragmentSettingsSecurity.newInstance();
                    addFragmentFunc(fragment, FRAGMENT_TAG_SECURITY, null);
                } else {
                    showFragmentFunc(fragment, null);
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
        } else if (checkedId == radio_privacy.getId()) {
            try {
                Fragment fragment = checkFragmentExistance(FRAGMENT_TAG_PRIVACY);
                if (fragment == null) {
                    fragment = FragmentSettingsPrivacy.newInstance();
                    addFragmentFunc(fragment, FRAGMENT_TAG_PRIVACY, null);
                } else {
                    showFragmentFunc(fragment, null);
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
        } else if (checkedId == radio_account.getId()) {
            try {
                Fragment fragment = checkFragmentExistance(FRAGMENT_TAG_ACCOUNT);
                if (fragment == null) {
                    fragment = FragmentSettingsAccount.newInstance();
                    addFragmentFunc(fragment, FRAGMENT_TAG_ACCOUNT, null);
                } else {
                    showFragmentFunc(fragment, null);
                }
            } catch (Exception e) {
                Logger.printException(e);
            }
        }
    }

    @Override
    public void onClick(View clickView) {
        // The back layout closes the activity, and the header image button opens the about screen.
        if (clickView == setting_back) {
            finish();
        } else if (clickView == btn_inbox_setting) {
            Intent about_screen = new Intent(this, DlgAboutScreen_.class);
            startActivity(about_screen);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is added here and removed in onPause, so connection updates reach this
        // activity only while it is in the foreground.
        InternetConnectionReceiver.getObservable().addObserver(this);

        // The current connection state is checked at once, rather than waiting for an observer
        // update.
        if (!InternetConnectionReceiver.checkInternetConnection(this)) {
            showCustomViewCrouton(getResources().getString(R.string.internet_connection_lost));
        }

        // The server check runs off the UI thread at background priority, and only the banner is
        // posted back to the UI thread.
        final Thread checkServer = new Thread(new Runnable() {
            public void run() {
                // As elsewhere, this sets the process-wide default handler, not one for this
                // thread alone.
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                if (!CommunicationManager.INSTANCE().isServerWorking()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCustomViewCrouton(getResources().getString(R.string.server_connection_lost));
                        }
                    });
                }
            }
        }, "SettingContentContainerActivity/checkServerWorkingStatus");
        checkServer.start();
    }

    /**
     * This text variant attaches to alternate_view_group and posts itself to the UI thread, so it
     * can be called from any thread. DURATION_INFINITE keeps the banner up until croutons are
     * cancelled.
     */
    private void showCustomViewCrouton(final String croutonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Configuration croutonConfiguration = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();
                View view = getLayoutInflater().inflate(R.layout.connect_lost_layout, null);
                TextView text = (TextView) view.findViewById(R.id.crouton_text);
                text.setText(croutonText);
                Crouton crouton = Crouton.make(SettingContainerActivity.this, view, R.id.alternate_view_group, croutonConfiguration);
                crouton.show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        InternetConnectionReceiver.getObservable().deleteObserver(this);
    }

    /**
     * show crouton depend on internet connection status.
     */
    private void showCustomViewCrouton() {
        // This variant has no text argument, attaches to layout_header and runs on the calling
        // thread without posting to the UI thread.
        Configuration croutonConfiguration = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();
        View view = getLayoutInflater().inflate(R.layout.connect_lost_layout, null);
        Crouton crouton = Crouton.make(this, view, R.id.layout_header, croutonConfiguration);
        crouton.show();
    }

    /**
     * hide visible crouton.
     */
    private void hideCrouton() {
        // cancelAllCroutons clears every crouton, including a server-lost banner shown from
        // onResume.
        Crouton.cancelAllCroutons();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object object) {
        // Only updates from the connection observable are handled, and their object is cast to
        // NetworkStatusModel.
        if (observable.equals(InternetConnectionReceiver.getObservable())) {

            NetworkStatusModel status = (NetworkStatusModel) object;

            // Only the status strings "connected" and "disconnected" change the banners; any other
            // value leaves them as they are. This runs on whichever thread notifies the observers.
            if (status.getStatus().equals("connected")) {
                hideCrouton();
            } else if (status.getStatus().equals("disconnected")) {
                showCustomViewCrouton();
            }
        }
    }
}
