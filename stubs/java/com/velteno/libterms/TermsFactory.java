/*
 * Stand-in for the maker's terms library (libterms): it makes a terms session and tells the
 * listener at once whether the age verification criteria are met. They are met with no age
 * check, or for a game made before COPPA; else the answer that the terms dialog keeps in the
 * preferences "libterms" ("ageVerified") decides, and with none yet the dialog is needed.
 */
package com.velteno.libterms;

import android.app.Activity;
import android.content.SharedPreferences;

public class TermsFactory {

    static final String PREFS_NAME = "libterms";
    static final String PREFS_KEY_AGE_VERIFIED = "ageVerified";

    private TermsFactory() {}

    public static Terms getInstance(Activity activity, TermsListener listener, boolean preCOPPA,
            Terms.TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, String resourcePackageName) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (preCOPPA || complianceLevel == Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_NONE) {
            listener.ageVerificationCriteriaMet();
        } else if (!prefs.contains(PREFS_KEY_AGE_VERIFIED)) {
            listener.ageVerificationPendingDialogDisplay();
        } else if (prefs.getBoolean(PREFS_KEY_AGE_VERIFIED, false)) {
            listener.ageVerificationCriteriaMet();
        } else {
            listener.ageVerificationCriteriaNotMet();
        }
        return new Terms(activity);
    }
}
