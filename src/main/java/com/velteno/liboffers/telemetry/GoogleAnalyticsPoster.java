/*
 * Sends offer, embed, conversion and advertising-ID telemetry to Google Analytics as screen-view
 * hits, event hits or both, depending on two flags read from OfferConfig in init. init must run
 * first: it stores the GoogleAnalytics instance, creates the tracker and sets app-wide custom
 * dimensions that go out with every later hit. Each public log method checks its arguments and
 * passes them to one of the synchronized helpers. The helper sets the tracker's screen name to a
 * slash-separated path, sends the enabled hit types and then clears the screen name. Embed
 * activations depend on a URL saved by the most recent embed open or close call.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Singleton scope gives the app one instance, so the tracker, flags and saved embed URL are shared
 * by all callers.
 */
@EBean(scope = Scope.Singleton)
public class GoogleAnalyticsPoster implements AnalyticsPoster {

    /**
     * Slot numbers of Google Analytics custom dimensions. init sends slots 1, 2 and 4 as "&cd"
     * plus the index on the tracker itself, while the helpers pass the other slots to
     * setCustomDimension on each hit builder.
     */
    final static int GAE_CUSTOM_PROPERTY_INDEX_APPNAME = 1;
    final static int GAE_CUSTOM_PROPERTY_INDEX_APPVERSION = 2;
    final static int GAE_CUSTOM_PROPERTY_INDEX_SDK = 4;
    final static int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE = 7;
    final static int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX = 8;
    final static int GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME = 9;
    final static int GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE = 10;
    final static int GAE_CUSTOM_PROPERTY_INDEX_CATEGORY = 11;
    final static int GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID = 12;
    final static int GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE = 13;

    /**
     * Set by logEmbedOpenForUrl and logEmbedCloseForUrl and read by the four embed activate
     * methods, which throw IllegalStateException while it is still null or empty.
     */
    String lastUsedEmbedUrl = null;

    /**
     * Both are assigned only in init and only when at least one stream is enabled; every log
     * method dereferences tracker and flushEvents dereferences googleAnalytics.
     */
    GoogleAnalytics googleAnalytics;
    Tracker tracker;
    /**
     * Set from OfferConfig in init; each helper sends a screen-view hit when doPageViews is set
     * and an event hit when doEvents is set, so one call can send zero, one or two hits.
     */
    boolean doEvents = false;
    boolean doPageViews = false;

    @Bean
    UuidUtils uuidUtils;

    /**
     * Logs a purchase conversion for the app that sourced it. Example: sourceAppId "src1" and gaId
     * "MyGame" give the screen path /offer/conversion/src1/MyGame, with "src1" also used as the
     * event label and as custom dimension 12.
     */
    private synchronized void logEventForConversion(String sourceAppId, String gaId) {

        if (sourceAppId == null || sourceAppId.isEmpty()) {
            throw new IllegalArgumentException("No source ID");
        }

        if (gaId == null || gaId.isEmpty()) {
            throw new IllegalArgumentException("No target ID");
        }

        String path = "/offer/conversion/" + sourceAppId + "/" + gaId;
        // The screen name stays on the tracker and is attached to every hit sent until it is
        // cleared, which is why the helpers that set it are synchronized.
        tracker.setScreenName(path);
        if (this.doPageViews) {
            HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder()
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer")
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion")
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceAppId);
            tracker.send(builder.build());
        }
        if (doEvents) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("offer")
                    .setAction("conversion")
                    .setLabel(sourceAppId)
                    .setValue(0)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer")
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion")
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceAppId);
            tracker.send(builder.build());
        }

        // Clearing it keeps this path off hits sent later by other calls through the same tracker.
        tracker.setScreenName(null);
    }

    /**
     * gameId may be null, in which case the path has no ID segment; action and url must be
     * non-empty.
     */
    private synchronized void logEventForEmbed(String action, String gameId, String url) {

        if (action == null || action.isEmpty()) {
            throw new IllegalArgumentException("Invalid action parameter " + action);
        }
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Invalid embedSourceId parameter " + url);
        }

        String name = url;
        String id = gameId;

        // Both parts are percent-encoded so slashes and spaces in them cannot split path segments.
        // Example: action "activatestore", gameId "g 1" and url "a/b" give
        // /embed/activatestore/g+1/a%2Fb.
        try {
            name = URLEncoder.encode(url, Config.DEFAULT_CHARSET);
            if (gameId != null) {
                id = URLEncoder.encode(gameId, Config.DEFAULT_CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            // fall back to the unencoded values
            name = url;
            id = gameId;
        }

        String path = null;
        if (id != null && id.isEmpty() == false) {
            path = "/embed/" + action + "/" + id + "/" + name;
        } else {
            path = "/embed/" + action + "/" + name;
        }

        tracker.setScreenName(path);

        // The builder is created even when doPageViews is false, but it is only sent when that
        // flag is true.
        HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder().setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed")
                .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action);

        if (this.doPageViews) {
            tracker.send(builder.build());
        }

        if (this.doEvents) {

            // The event label uses the raw gameId, not the encoded id, and falls back to the raw
            // url when there is no game ID; for the example above the label is "g 1".
            String trackingName = url;
            if (id != null && id.isEmpty() == false) {
                trackingName = gameId;
            }
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("embed").setAction(action).setLabel(trackingName)
                    .setValue(0)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed")
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action);

            tracker.send(eventBuilder.build());
        }

        tracker.setScreenName(null);
    }

    /**
     * Shared by offer and interstitial logging. Example: category "offer", event "display", an
     * offer named "Hero" with image "banner.png" and displayIndex 2 give path
     * /offer/display/Hero/banner.png/3, dimension 8 set to "3" and an event value of 3.
     */
    private synchronized void logEventForOffer(Offer offer, int displayIndex, String event, String category) {

        if (offer == null) {
            throw new IllegalArgumentException("Null offer");
        }
        if (displayIndex < 0) {
            throw new IllegalArgumentException("Invalid index " + displayIndex);
        }
        if (event == null || event.isEmpty()) {
            throw new IllegalArgumentException("Invalid event " + event);
        }
        if (category == null || category.isEmpty()) {
            throw new IllegalArgumentException("Invalid category " + category);
        }

        // displayIndex is zero-based while reports use a one-based position; index carries that
        // position as the long event value.
        long index = displayIndex + 1;

        // A missing name or image becomes "unknown", so the path always keeps five segments.
        String offerName = "unknown";
        if (offer.getName() != null) {
            offerName = offer.getName();
        }
        String imageName = "unknown";
        if (offer.getImageName() != null) {
            imageName = offer.getImageName();
        }

        String path = "/" + category + "/" + event + "/" + offerName + "/" + imageName + "/" + Integer.toString(displayIndex + 1);
        tracker.setScreenName(path);

        if (this.doPageViews) {
            HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder()
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, event)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(displayIndex + 1));

            tracker.send(builder.build());
        }

        if (this.doEvents) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(event).setLabel(offerName).setValue(
                    index).setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, event)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName)
                    .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(displayIndex + 1));
            tracker.send(builder.build());
        }

        tracker.setScreenName(null);
    }

    @Override
    public void flushEvents() {
        // Sends locally queued hits now instead of waiting for the dispatch period set in init.
        this.googleAnalytics.dispatchLocalHits();
    }

    /**
     * Must run before any log call. When neither stream is enabled it returns without setting
     * tracker or googleAnalytics.
     */
    public void init(OfferConfig config, Context context, GoogleAnalytics googleAnalytics) {
        doEvents = config.telemetryStreamsGoogleEventsEnabled();
        doPageViews = config.telemetryStreamsGooglePageViewsEnabled();

        if (doPageViews || doEvents) {

            this.googleAnalytics = googleAnalytics;

            // Queued hits are dispatched every 10 seconds, or earlier through flushEvents.
            this.googleAnalytics.setLocalDispatchPeriod(10);

            // The account is checked only when a stream is enabled, so a config with both streams
            // off needs no account.
            if (config.getGoogleAccount() == null || config.getGoogleAccount().isEmpty()) {
                throw new IllegalStateException("No google account set in OfferConfig");
            }

            String account = config.getGoogleAccount();
            tracker = this.googleAnalytics.newTracker(account);

            // A null or zero throttle leaves the tracker's default sample rate in place; any other
            // value is passed on as the sample rate.
            if (config.getTelemetryThrottle() != null && config.getTelemetryThrottle() != 0) {
                tracker.setSampleRate(config.getTelemetryThrottle());
            }

            // The app ID always comes from the installed application's name, while the app name
            // and dimension 1 use a non-empty configured game name when there is one.
            // logPurchaseConversionEventWithSourceId later reads this app ID back through "&aid".
            String gameName = DeviceUtils.getApplicationName(context);
            tracker.setAppId(gameName);
            if (config.getGameName() != null && config.getGameName().length() > 0) {
                gameName = config.getGameName();
            }
            tracker.setAppName(gameName);
            // Values set on the tracker, unlike setCustomDimension on a builder, are sent with
            // every later hit.
            tracker.set("&cd" + String.valueOf(GAE_CUSTOM_PROPERTY_INDEX_APPNAME), gameName);

            String ver = DeviceUtils.getApplicationVersion(context);
            if (ver != null) {
                tracker.set("&cd" + String.valueOf(GAE_CUSTOM_PROPERTY_INDEX_APPVERSION), ver);
                tracker.setAppVersion(ver);
            }

            tracker.set("&cd" + String.valueOf(GAE_CUSTOM_PROPERTY_INDEX_SDK), Config.getSDKString());
        }
    }

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig config) {
        // Uses the same two flags as init, so it is true exactly when init would create a tracker.
        return config.telemetryStreamsGoogleEventsEnabled() || config.telemetryStreamsGooglePageViewsEnabled();
    }

    @Override
    public void logActivateEventForOffer(Offer offer, int index) {
        logEventForOffer(offer, index, "activate", "offer");
    }

    /**
     * The Background annotation runs this off the caller's thread. It reports whether uuidUtils
     * returns a non-null advertising identifier, for example with the path
     * /user/availability/advertisingid/true.
     */
    @Background
    @Override
    public void logAdvertisingIdAvailabilityEvent() {
        Boolean available = (uuidUtils.advertisingIdentifier() != null);

        // The screen name is shared with the hits sent on the caller's thread, so setting it,
        // sending and clearing it again run under the same lock as logEventForOffer.
        synchronized (this) {
            String path = "/user" + "/" + "availability" + "/" + "advertisingid" + "/" + available.toString();
            tracker.setScreenName(path);

            if (this.doPageViews) {
                HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder()
                        .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, available.toString());

                tracker.send(builder.build());
            }

            if (this.doEvents) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("user")
                        .setAction("availability").setLabel("advertisingid").setValue(0)
                        .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, available.toString());
                tracker.send(builder.build());
            }

            tracker.setScreenName(null);
        }
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, int index) {
        logEventForOffer(offer, index, "appstoreopen", "offer");
    }

    @Override
    public void logCloseEventForGUI() {
        // not used
    }

    @Override
    public void logCloseEventForOffer(Offer offer, int index) {
        logEventForOffer(offer, index, "close", "offer");
    }

    @Override
    public void logDiplayEventForGUI() {
        // not used
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, int index) {
        logEventForOffer(offer, index, "display", "offer");
    }

    @Override
    public void logEmbedActivateForFacebook() {
        // Each activate call needs an earlier embed open or close call to have saved the URL it is
        // tied to.
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        logEventForEmbed("activatefacebook", null, lastUsedEmbedUrl);
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
        if (gameId == null || gameId.isEmpty()) {
            throw new IllegalArgumentException("null gameId param");
        }
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        logEventForEmbed("activatestore", gameId, lastUsedEmbedUrl);
    }

    @Override
    public void logEmbedActivateForTwitter() {
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        logEventForEmbed("activatetwitter", null, lastUsedEmbedUrl);
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }
        // The clicked URL goes in the gameId slot, so it becomes the middle path segment and the
        // event label, with the saved embed URL as the last segment.
        logEventForEmbed("activateurl", url, lastUsedEmbedUrl);
    }

    @Override
    public void logEmbedCloseForUrl(String url) {

        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }
        // Saving the URL before logging lets later activate calls attribute their hits to this
        // embed.
        lastUsedEmbedUrl = url;
        logEventForEmbed("close", null, lastUsedEmbedUrl);
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }
        lastUsedEmbedUrl = url;
        logEventForEmbed("open", null, lastUsedEmbedUrl);
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer) {
        // for interstitial purposes started index of 1 so make this 0
        logEventForOffer(offer, 0, "clickthru", "interstitial");
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer) {
        // for interstitial purposes started index of 1 so make this 0
        logEventForOffer(offer, 0, "close", "interstitial");
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer) {
        // for interstitial purposes started index of 1 so make this 0
        logEventForOffer(offer, 0, "open", "interstitial");
    }

    @Override
    public void logPurchaseConversionEventWithSourceId(String sourceID) {
        // "&aid" is the app ID set in init from the application name, so the conversion path ends
        // with that name; logEventForConversion throws if it is null or empty.
        String gaeId = tracker.get("&aid");
        logEventForConversion(sourceID, gaeId);
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, int index) {
        logEventForOffer(offer, index, "release", "offer");
    }

    @Override
    public void logSessionStartEvent() {
        // not used
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, int index) {
        logEventForOffer(offer, index, "webpageopen", "offer");
    }
}
