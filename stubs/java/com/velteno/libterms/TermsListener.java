/*
 * Stand-in for the maker's terms library (libterms): what a terms session tells its listener.
 */
package com.velteno.libterms;

public interface TermsListener {

    void ageVerificationCriteriaMet();

    void ageVerificationCriteriaNotMet();

    void ageVerificationPendingDialogDisplay();
}
