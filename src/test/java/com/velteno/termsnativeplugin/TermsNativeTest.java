/*
 * Tests TermsNative, the bridge for terms and age verification, over a Robolectric activity. An
 * anonymous subclass records the three age-verification callbacks in heard. The tests cover which
 * callback an initialise reports, the dialog activity started by showTermsUIOnUIThread, and
 * document URLs that exist only between initialise and close. An out-of-range compliance level
 * must throw before any callback or session.
 */
package com.velteno.termsnativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velteno.libterms.Terms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TermsNativeTest {

	/**
	 * Compliance levels cross the bridge as enum ordinals.
	 */
	private static final int AGE_VERIFICATION = Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_VERIFICATION.ordinal();

	/**
	 * JUnit makes a new instance per test, so each test gets its own activity, callback list and
	 * bridge.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> heard = new ArrayList<String>();

	/** The engine's side: records the native callbacks. */
	private final TermsNative terms = new TermsNative(activity) {
		@Override public void ageVerificationCriteriaMetCallback() { heard.add("met"); }
		@Override public void ageVerificationCriteriaNotMetCallback() { heard.add("notMet"); }
		@Override public void ageVerificationPendingDialogDisplayCallback() { heard.add("pendingDialog"); }
	};

	@Test
	public void theSessionTellsTheEngineWhetherTheAgeCriteriaAreMet() {
		// A first initialise with the first flag false must report a pending dialog, and a second
		// with it true must report the criteria met.
		terms.initialiseTermsSessionOnUIThread(false, false, AGE_VERIFICATION, activity.getPackageName());
		terms.initialiseTermsSessionOnUIThread(true, false, AGE_VERIFICATION, activity.getPackageName());

		assertEquals("[pendingDialog, met]", heard.toString());
	}

	@Test
	public void showTermsStartsTheDialogWithNoHistory() {
		// A null package name is accepted here.
		terms.initialiseTermsSessionOnUIThread(false, false, AGE_VERIFICATION, null);
		terms.showTermsUIOnUIThread();

		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.velteno.libterms.TermsDialogActivity", dialog.getComponent().getClassName());
		// Masking with the flag checks that the no-history bit is set, whatever other flags the
		// intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, dialog.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
	}

	@Test
	public void theDocumentsHaveUrlsOnlyWhileASessionIsOpen() {
		assertNull(terms.urlForEULA());
		terms.initialiseTermsSessionOnUIThread(false, false, 0, null);

		assertEquals("http://terms.example/eula", terms.urlForEULA());
		assertEquals("http://terms.example/privacy", terms.urlForPrivacyPolicy());
		assertEquals("http://terms.example/tos", terms.urlForTOS());

		terms.closeTermsSessionOnUIThread();
		assertNull(terms.urlForEULA());
		assertNull(terms.urlForPrivacyPolicy());
		assertNull(terms.urlForTOS());
	}

	@Test
	public void anUnknownComplianceLevelIsRefusedOnTheCallersThread() {
		// values().length is one past the last ordinal, so looking it up throws. The throw comes
		// on the calling thread, and afterwards no callback has run and no URL is set.
		assertThrows(ArrayIndexOutOfBoundsException.class, () ->
				terms.initialiseTermsSessionOnUIThread(false, false, Terms.TermsComplianceLevel.values().length, null));
		assertEquals("[]", heard.toString());
		assertNull(terms.urlForTOS());
	}
}
