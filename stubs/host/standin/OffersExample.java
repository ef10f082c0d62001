/*
 * The start: plays the game engine's part (the engine is not rebuilt here) under Robolectric. It
 * starts the stand-in server, builds a plain Activity and drives OffersNative and TermsNative as
 * an engine's native code would, printing each step, each native callback and what the library
 * did. Run it with: mvn -B test -Dtest=OffersExample
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.R;
import com.velteno.libterms.Terms;
import com.velteno.offersnativeplugin.OffersNative;
import com.velteno.termsnativeplugin.TermsNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class OffersExample {

    /** The engine's native side of OffersNative: prints each callback. */
    static class EngineOffersNative extends OffersNative {
        EngineOffersNative(Activity activity) {
            super(activity);
        }

        @Override public void offersClosedCallback() { print("  native callback: offersClosed"); }
        @Override public void offersPauseDrawingCallback() { print("  native callback: offersPauseDrawing"); }
        @Override public void offersReleasedCallback() { print("  native callback: offersReleased"); }
        @Override public void offersRestartDrawingCallback() { print("  native callback: offersRestartDrawing"); }
    }

    /** The engine's native side of TermsNative: prints each callback. */
    static class EngineTermsNative extends TermsNative {
        EngineTermsNative(Activity activity) {
            super(activity);
        }

        @Override public void ageVerificationCriteriaMetCallback() { print("  native callback: ageVerificationCriteriaMet"); }
        @Override public void ageVerificationCriteriaNotMetCallback() { print("  native callback: ageVerificationCriteriaNotMet"); }
        @Override public void ageVerificationPendingDialogDisplayCallback() { print("  native callback: ageVerificationPendingDialogDisplay"); }
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineOffersNative offers = new EngineOffersNative(activity);

        print("initialiseOffersSessionOnUIThread(\"universal\", GOOGLE_PLAY)");
        offers.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.GOOGLE_PLAY.ordinal());
        print("activateOffersUIOnUIThread(TOP_LEFT, FRAME_INTERVAL_2)");
        offers.activateOffersUIOnUIThread(OfferSession.OffersCorner.TOP_LEFT.ordinal(),
                OfferSession.OffersFrameInterval.FRAME_INTERVAL_2.ordinal());

        View button = activity.findViewById(R.id.offers_corner_button);
        EngineHost.runUntil("the offers", () -> button.getVisibility() == View.VISIBLE);
        EngineHost.runFor(100);
        print("  offers server asked: " + server.requests());

        print("wait for the automatic release");
        EngineHost.runFor(3000);
        ViewGroup overlay = activity.findViewById(R.id.offers_overlay);
        print("  tiles on screen: " + (overlay.getChildCount() - 1));

        print("tap on the corner button through processTouchEventFromNativeCallback");
        print("  handled: " + EngineHost.tapThroughNative(offers, button));
        EngineHost.runFor(1000);
        print("  tiles on screen: " + (overlay.getChildCount() - 1));

        for (int i = 1; i < overlay.getChildCount(); i++) {
            print("tap on tile " + (i - 1));
            EngineHost.tapThroughNative(offers, overlay.getChildAt(i));
            EngineHost.runUntil("the offer to open", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                print("  dialog: " + shadowOf(dialog).getTitle() + "; OK");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowAlertDialog.reset();
                EngineHost.runUntil("the browser", () ->
                        shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            }
            print("  started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }

        print("onPause, onResume, onSaveInstanceState, onRestoreInstanceState, onConfigurationChanged");
        OffersNative.onPause();
        OffersNative.onResume();
        Bundle state = new Bundle();
        OffersNative.onSaveInstanceState(activity, state);
        print("  saved state: " + state);
        OffersNative.onRestoreInstanceState(activity, state);
        OffersNative.onConfigurationChanged(activity, activity.getResources().getConfiguration());
        EngineHost.runFor(100);

        print("deactivateOffersUIOnUIThread");
        offers.deactivateOffersUIOnUIThread();
        print("  corner button left: " + (activity.findViewById(R.id.offers_corner_button) != null));
        print("closeOffersSessionOnUIThread");
        offers.closeOffersSessionOnUIThread();

        EngineHost.runUntil("the store event", () -> server.requests().toString().contains("storeEvent"));
        for (URI request : server.requests()) {
            if (request.getHost().equals("tracker.example")) {
                print("  conversion tracker asked: " + request);
            }
        }
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (hit.msg.contains("&t=event")) {
                print("  Google Analytics event: " + hit.msg.replaceAll(".*&cd=([^,]*),.*", "$1"));
            }
        }

        EngineTermsNative terms = new EngineTermsNative(activity);
        print("initialiseTermsSessionOnUIThread(false, false, TERMS_COMPLIANCE_LEVEL_AGE_VERIFICATION, package)");
        terms.initialiseTermsSessionOnUIThread(false, false,
                Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_VERIFICATION.ordinal(), activity.getPackageName());
        print("showTermsUIOnUIThread");
        terms.showTermsUIOnUIThread();
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        print("  started: " + dialog + " no history: " + ((dialog.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0));
        print("  urlForEULA " + terms.urlForEULA() + ", urlForPrivacyPolicy " + terms.urlForPrivacyPolicy()
                + ", urlForTOS " + terms.urlForTOS());
        print("closeTermsSessionOnUIThread");
        terms.closeTermsSessionOnUIThread();
        print("  urlForEULA " + terms.urlForEULA());
    }

    static void print(String line) {
        System.out.println(line);
    }
}
