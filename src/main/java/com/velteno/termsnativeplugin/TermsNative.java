package com.velteno.termsnativeplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsFactory;
import com.velteno.libterms.TermsListener;
import com.velteno.libterms.TermsUIConfig;

/**
 * Bridge between native code and libTerms. The parent Activity is static and shared by all
 * instances, while each instance holds its own Terms session.
 */
public class TermsNative implements TermsListener {

    private static final String LOG_TAG = "TermsNative";

    /**
     * These settings are stored by initialiseTermsSessionOnUIThread and read on the UI thread by
     * initialiseTermsSession.
     */
    private boolean preCOPPA = false;
    private boolean useCustomSkin = false;
    private Terms.TermsComplianceLevel complianceLevel;

    private String resourcePackageName = null;   //the resource package name

    /**
     * Pointer to an Activity that the class instance will use as the parent
     * activity for the Terms UI.
     */
    private static Activity mActivity;

    /**
     * Reference to a Terms object for communication with libTerms.
     */
    private Terms terms;

    /**
     * Terms UI config object.
     */
    private TermsUIConfig termsConfig;

    /**
     * Create a TermsNative instance with no Activity. You must call TermsNative.setActivity() with a value that
     * is not null before the instance will work.
     */
    public TermsNative() {
        Log.i(LOG_TAG, "Default constructor called");
    }

    /**
     * Create a TermsNative instance and initialise it with an Activity. The Activity passed in will be used as
     * the parent Activity for any Terms UI.
     * @param activity The parent Activity for any Terms UI.
     */
    public TermsNative(Activity activity) {
        Log.i(LOG_TAG, "Constructor called with currentActivity = " + activity);
        // Overwrites the shared static Activity for every instance.
        mActivity = activity;
    } // End instance constructor

    /**
     * Set the Activity for use as the parent for any Terms UI. Do not call unless you want
     * to change the parent Activity.
     * @param activity The Activity for use as the parent for any Terms UI. Value passed in can be null.
     */
    public static void setActivity(Activity activity) {
        Log.i(LOG_TAG, "Assigning currentActivity: " + activity);
        mActivity = activity;
    }

    /**
     * Close the Terms session.
     */
    public void closeTermsSession() {
        Log.d(LOG_TAG, "closeTermsSession");
        try {
            // Only drops this instance's reference; nothing is called on the Terms object.
            // Afterwards the url methods return null.
            terms = null;
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Failed to close terms session");
            e.printStackTrace();
        }
    }

    /**
     * Close the Terms session.
     * This serialises the operation onto the Android UI thread.
     */
    public void closeTermsSessionOnUIThread() {
        Log.d(LOG_TAG, "closeTermsSessionOnUIThread");
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                closeTermsSession();
            }
        });
    }

    /**
     * Initialise the terms session.
     */
    public void initialiseTermsSession() {
        Log.d(LOG_TAG, "initialiseTermsSession");
        // No custom skin configuration is applied; termsConfig is passed as it is.
        try {
            // Note we pass "this" in as the TermsListener object, so we have access to the listener methods below.
            terms = TermsFactory.getInstance(mActivity, this, preCOPPA, complianceLevel, termsConfig, resourcePackageName);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Failed to initialise terms session");
            e.printStackTrace();
        }
    }

    /**
     * Initialise the terms session.
     * This serialises the operation onto the Android UI thread.
     */
    public void initialiseTermsSessionOnUIThread(final boolean preCOPPA, final boolean useCustomSkin, final int complianceLevel, final String resourcePackageName) {
        Log.d(LOG_TAG, "initialiseTermsSessionOnUIThread");
        this.preCOPPA = preCOPPA;
        this.useCustomSkin = useCustomSkin;
        // The ordinal indexes the enum directly. An out-of-range value throws
        // ArrayIndexOutOfBoundsException on the caller's thread, before the Runnable is posted.
        this.complianceLevel = Terms.TermsComplianceLevel.values()[complianceLevel];
        this.resourcePackageName = resourcePackageName;
        // Throws NullPointerException if no Activity has been set. The same holds for the other
        // *OnUIThread methods.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                initialiseTermsSession();
            }
        });
    }

    /**
     * Show the Terms UI associated with this Terms session.
     */
    public void showTermsUI() {
        Log.d(LOG_TAG, "showTermsUI");
        try {
            // With no session, terms is null. The resulting NullPointerException is caught below
            // and logged with the same manifest message.
            Intent intent = terms.intentForTermsDialogActivity();
            if (intent != null) {
                Log.d(LOG_TAG, "Starting Terms activity intent");
                // With NO_HISTORY, the terms activity is not kept in the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mActivity.startActivity(intent);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Failed to get intent for terms Activity - is this set in the manifest?");
            e.printStackTrace();
        }
    }

    /**
     * Show the Terms UI associated with this Terms session.
     * This serialises the operation onto the Android UI thread.
     */
    public void showTermsUIOnUIThread() {
        Log.d(LOG_TAG, "showTermsUIOnUIThread");
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                showTermsUI();
            }
        });
    }

    /**
     * Get the URL for the EULA.
     * @return A full URL string. Null if there is no terms session.
     */
    public String urlForEULA() {
        // getDataString returns null when the intent has no data URI, so a null result does not
        // always mean there is no session.
        return (terms != null) ? terms.intentForEndUserLicenseAgreement().getDataString() : null;
    }

    /**
     * Get the URL for the privacy policy.
     * @return A full URL string. Null if there is no terms session.
     */
    public String urlForPrivacyPolicy() {
        return (terms != null) ? terms.intentForPrivacyPolicy().getDataString() : null;
    }

    /**
     * Get the URL for the terms of service.
     * @return A full URL string. Null if there is no terms session.
     */
    public String urlForTOS() {
        return (terms != null) ? terms.intentForTermsOfService().getDataString() : null;
    }

    /**
     * Callback that indicates verification against the age criteria is met.
     */
    @Override
    public void ageVerificationCriteriaMet() {
        Log.i(LOG_TAG, "ageVerificationCriteriaMet");
        // Each listener event is forwarded to its native counterpart, which needs a registered JNI
        // implementation, otherwise UnsatisfiedLinkError is thrown.
        ageVerificationCriteriaMetCallback();
    }

    /**
     * Native callback that corresponds to ageVerificationCriteriaMet.
     */
    public native void ageVerificationCriteriaMetCallback();

    /**
     * Callback that indicates verification against the age criteria is not met.
     */
    @Override
    public void ageVerificationCriteriaNotMet() {
        Log.i(LOG_TAG, "ageVerificationCriteriaNotMet");
        ageVerificationCriteriaNotMetCallback();
    }

    /**
     * Native callback that corresponds to ageVerificationCriteriaNotMet.
     */
    public native void ageVerificationCriteriaNotMetCallback();

    /**
     * Callback that tells the implementing class to show the terms dialog.
     */
    @Override
    public void ageVerificationPendingDialogDisplay() {
        Log.i(LOG_TAG, "ageVerificationPendingDialogDisplay");
        ageVerificationPendingDialogDisplayCallback();
    }

    /**
     * Native callback that corresponds to ageVerificationPendingDialogDisplay.
     */
    public native void ageVerificationPendingDialogDisplayCallback();

} // End class TermsNative
