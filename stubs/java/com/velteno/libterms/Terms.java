/*
 * Stand-in for the maker's terms library (libterms): a terms session gives the intents of the
 * terms documents (ACTION_VIEW of their URLs) and of the terms dialog.
 */
package com.velteno.libterms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Terms {

    public enum TermsComplianceLevel {
        /** No age check is asked for. */
        TERMS_COMPLIANCE_LEVEL_NONE,
        /** The player's age must be verified before the game goes on. */
        TERMS_COMPLIANCE_LEVEL_AGE_VERIFICATION
    }

    static final String DOCUMENTS_URL = "http://terms.example/";
    static final String DIALOG_ACTIVITY = "com.velteno.libterms.TermsDialogActivity";

    private final Activity activity;

    Terms(Activity activity) {
        this.activity = activity;
    }

    public Intent intentForEndUserLicenseAgreement() {
        return documentIntent("eula");
    }

    public Intent intentForPrivacyPolicy() {
        return documentIntent("privacy");
    }

    public Intent intentForTermsOfService() {
        return documentIntent("tos");
    }

    public Intent intentForTermsDialogActivity() {
        return new Intent().setClassName(activity, DIALOG_ACTIVITY);
    }

    private Intent documentIntent(String document) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(DOCUMENTS_URL + document));
    }
}
