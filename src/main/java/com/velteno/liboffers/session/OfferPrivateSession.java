/*
 * Acts as the single session object for the offers feature. init builds the displayed and
 * downloaded offer lists, the GUI controller and a local broadcast receiver, purges expired cache
 * items and starts the offer download with itself as listener. Download callbacks fill offersList
 * and push config updates into analytics and the GUI controller; the GUI controller then asks this
 * class for the next unseen ready offer and reports shown offers back into offersDisplayed.
 * Activating an offer goes either straight to the activation handler or through a confirmation
 * dialog shown over the activity saved by activateUIOverActivity. closeSession tears this state
 * down, so init must run before the other methods, and again after a close.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.AnnotationsClosedown;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.api.Scope;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

@EBean(scope = Scope.Singleton)
public class OfferPrivateSession implements OfferDownloadController.OfferDownloadControllerListener, OfferGuiSession, OfferGUIControllerDelegate, AnnotationsClosedown {

    /**
     * Listens on the app-local broadcast bus for the background-layer action and forwards each
     * matching intent to the owning session.
     */
    private class OfferPrivateSessionBroadcastReceiver extends BroadcastReceiver {

        /**
         * Held weakly so the registered receiver does not keep the session reachable; intents that
         * arrive after the session is collected are dropped.
         */
        private WeakReference<OfferPrivateSession>	owner;
        /**
         * Kept so that shutdown reaches the same LocalBroadcastManager the constructor registered
         * with.
         */
        private Context                            context;

        public OfferPrivateSessionBroadcastReceiver( OfferPrivateSession inOwner, Context context ) {
            this.owner = new WeakReference<>( inOwner);
            
            this.context = context;
            
            // Registration happens in the constructor, so delivery starts as soon as the receiver
            // exists; only shutdown undoes it.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance( this.context );             
            lbm.registerReceiver(this, new IntentFilter("offerBackgroundLayerActive"));
        }        

        @Override
        public void onReceive(Context context, Intent intent) {
            // ensure we only deal with our intents..
            String action = intent.getAction();
            // Only the one registered action is handled, and the owner is looked up on every call
            // because the weak reference may have been cleared.
            if (action.equals("offerBackgroundLayerActive"))
            	if ( this.owner.get() != null ) {
                    this.owner.get().offerBackgroundChanged( intent );
            	}                
        }
        
        /**
         * After this no further background changes reach the session.
         */
        public void shutdown() {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance( this.context );
            lbm.unregisterReceiver(this);
        }
        
    }   
    
    
    /**
     * Read by activateOfferWithIndex: while true, offers that need a dialog go through
     * displayActivationDialog instead of straight to the activation handler.
     */
    private static final boolean ENABLE_ACTIVATION_DIALOG = true;

    @Bean(OfferDownloadControllerImpl.class)
    OfferDownloadController offerDownloadController;

    @Bean(OfferActivationHandlerImpl.class)
    OfferActivationHandler offerActivationHandler;

    @Bean
    AnalyticsPostController analyticsPostController;

    /**
     * Created in init and cleared in closeSession; the UI and lifecycle methods forward to it.
     */
    private OfferGUIController offerGUIController;

    @Bean
    Cache cache;
    
	/**
	 * Starts as an empty weak reference, so the delegate callbacks can call get() before init
	 * without failing.
	 */
	private WeakReference<OfferSessionListener>	offerSessionListener = new WeakReference<>(null);
	private Context                             context;
	private String                              offerTheme;
	
	/**
	 * Ids the GUI reported as released; add does no duplicate check, so an id can appear more than
	 * once.
	 */
	private List<String>                                	offersDisplayed;	/* OfferIds as strings */
	/**
	 * Filled in download order by OfferDownloaded; the lookup methods below scan it in that order.
	 */
	private List<Offer>                                     offersList;
    private OfferPrivateSessionBroadcastReceiver            reciever = null;
    /**
     * Set when the confirmation dialog is built and read by its OK handler at click time. A later
     * dialog therefore replaces the offer and data that an earlier, still open dialog will
     * activate.
     */
    private Offer                                           offerToDisplayAfterActivationDialog = null;
    private HashMap<String, Object>	                        offerActivationData = null;
                                                          
    /**
     * Activity the confirmation dialog is shown over; set by activateUIOverActivity and
     * onRestoreInstanceState, cleared by deactivateUI.
     */
    private Activity                                        activityForOfferGui = null;

    private Timer                                           activationTimer = null;

	/**
	 * The context is kept for the broadcast receiver created in init.
	 */
	public OfferPrivateSession( Context inContext ) {
		this.context = inContext;
	}

	/**
	 * Chooses between delaying and showing the UI; the expiry check as written returns true, so
	 * the dictionary goes straight to showUIWithDictionary.
	 */
	private void attemptUIActivationWithDictionary( HashMap<String, Object> inDict ) {
		if ( this.timeSinceFirstActivationExpired() == false ) {
			this.createActivationTimerWithDictionary( inDict );
		} else {
			this.showUIWithDictionary( inDict );
		}
	}
	
	// activation timers are not used; the UI is always shown straight away
	private void createActivationTimerWithDictionary(HashMap<String,Object> inDict) {
	}

	private double	remainingTimeSinceFirstActivation( Date inFirstActivation ) {
		return( 0.0 );
	}
	
	private void showUIOnTimerCompletion( Timer inTimer ) {
	}
	
	
	/**
	 * Reads back the "activity", "corner" and "frameinterval" keys written by
	 * activateUIOverActivity with unchecked casts, so any other caller must use the same keys and
	 * types.
	 */
	private void showUIWithDictionary( HashMap<String,Object> inDict ) {
		Activity inMainActivity = (Activity)inDict.get( "activity"  );
		OfferSession.OffersCorner inCorner = (OfferSession.OffersCorner) inDict.get( "corner" );
		OfferSession.OffersFrameInterval inFrameInterval = (OfferSession.OffersFrameInterval)inDict.get( "frameinterval" );

        // The config is fetched from the download controller at activation time rather than kept
        // in this class.
        OfferConfig config = this.offerDownloadController.getCurrentOfferConfig();

        OfferGuiTelemetryHandler telemHandler = this.analyticsPostController.getOfferGuiTelemetryHandler();
    
		offerGUIController.setFrameInterval( inFrameInterval );
		
		// the main activity of the game in which the offer gui will be overlaid
		this.offerGUIController.activateUIOverActivity( inMainActivity, config, offerTheme, inCorner, this, telemHandler );
	}
	

	private void stopActivationTimer() {
	}

	private boolean timeSinceFirstActivationExpired() {

        return( true );
    }

    // --------------------------------------------------------------------
    // public methods from OfferSession.java
    // --------------------------------------------------------------------
    public void init( OfferSessionListener inDelegate, String inTheme, OfferSession.StoreType inStore ) {

		// Fresh lists replace any from a previous session; the capacity of 10 is only a starting
		// size.
		this.offersList = new ArrayList<Offer>(10);
		this.offersDisplayed = new ArrayList<String>(10);
		this.offerTheme = inTheme;

		// Held weakly so the session does not keep the caller's listener alive.
		this.offerSessionListener = new WeakReference<>( inDelegate );


		// The GUI controller gets this session as both its data source and its delegate.
		this.offerGUIController = new OfferGUIController( this );

        // only create the broadcast reciever AFTER the offerGUIController has been created!
        this.reciever = new OfferPrivateSessionBroadcastReceiver(this, this.context);

        Date expiryDate = new Date();

        // Cache entries that expire before the current time are purged before the new download
        // starts.
        this.cache.clearCacheOfAllItemsExpiringBefore( expiryDate );

		String baseURLString = null;

        try {
            // The configured server string is URL-decoded with the default charset; any exception
            // is printed and leaves baseURLString null, which the check below catches.
            baseURLString = URLDecoder.decode( Config.OFFERS_SERVER, Config.DEFAULT_CHARSET );
        } catch (Exception err) {
            err.printStackTrace();
        }

        // If decoding throws or gives an empty result, the fallback URL is used instead.
        if (baseURLString==null || baseURLString.length()==0)
            baseURLString = Config.OFFERS_SERVER_FALLBACK;
		
	    // Offers and config then arrive through the callback methods below, with this session as
	    // the listener.
	    this.offerDownloadController.startDownload( baseURLString, inStore, this );
		
		OffersLog.publicAPI( "Offers", "*** [Offers] v" + Config.SDK_VERSION + " build " + Config.SDK_BUILD_NUMBER + " (release) ***" );
	}
    
    
    public void deactivateUI(boolean inAnimated)
    {
        // The saved activity is dropped first, so a dialog requested after this finds none and
        // doDisplayActivationDialog throws.
        activityForOfferGui = null;

        this.stopActivationTimer();

        // The GUI controller is only asked to deactivate when isUIActive reports true; otherwise
        // only a debug line is logged.
        if( this.isUIActive() == false )
        {
            OffersLog.d("Offers", "UI already inactive");
        }
        else
            this.offerGUIController.deactivateUI( inAnimated );
    }
    
	public boolean isUIActive() {
		boolean result = false;

        // A pending activation timer counts as an active UI; without one, the GUI controller's own
        // state decides.
        if( this.activationTimer != null )
        {
            result = true;
        }
        else
        {
            result = this.offerGUIController.isUIActive();
        }
        
		return( result );
	}
	
	public void closeSession() {
		// Deactivation has to come first because it needs offerGUIController, which is cleared
		// further down.
		this.deactivateUI( true );
        this.offersList.clear();
        this.offersList = null;
		this.offersDisplayed.clear();
		this.offersDisplayed = null;
		this.offerTheme = null;

		this.offerSessionListener=null;
		
		
		this.offerGUIController = null;
		
		// Unregisters from LocalBroadcastManager so that no background intents reach the session
		// after closing.
		this.reciever.shutdown();
		this.reciever = null;
	}

	
	public void activateUIOverActivity(Activity inMainActivity, OfferSession.OffersCorner inCorner, OfferSession.OffersFrameInterval inFrameInterval)
    {
        // A null activity is rejected before any state changes.
        if (inMainActivity == null)
            throw new IllegalArgumentException("Invalid activity specified");

        // The activity is saved even when the UI is already active, so later activation dialogs
        // use the most recent one.
        activityForOfferGui = inMainActivity;

        // make sure that the UI should be displayed again

        if (this.isUIActive() == true)
        {
            OffersLog.d("Offers", "UI already active");
        }
        else
        {
            // is the timer still running?

            if (this.activationTimer != null)
            {
                OffersLog.d("Offers", "UI activation timer already active");
            }
            else
            {
                // Bundles the three arguments under the keys showUIWithDictionary reads back; the
                // capacity of 2 is only a hint, and the map grows for the third entry.
                HashMap<String, Object> dict = new HashMap<>(2);
                dict.put("activity", inMainActivity);
                dict.put("corner", inCorner);
                dict.put("frameinterval", inFrameInterval);

                this.attemptUIActivationWithDictionary(dict);
            }
        }
    }
    
    // --------------------------------------------------------------------
    // public method for delegate callback from OfferDownloadController
    // --------------------------------------------------------------------

    @Override
    public void OfferDataUpdatedWithConfig(OfferConfig config) {
        // Any Throwable from the analytics or GUI update is logged and swallowed, so a failure
        // here does not propagate back into the download controller.
        try {
            // update analytics post controller with server id
            if(config != null && this.analyticsPostController != null) {
                this.analyticsPostController.offerConfigUpdated(config);
                // Once the analytics controller has the new config, a session-start event is
                // logged and its poster is shared with the activation handler.
                this.analyticsPostController.getAnalyticsPoster().logSessionStartEvent();
                this.offerActivationHandler.setAnalyticsPoster(this.analyticsPostController.getAnalyticsPoster());
            }
            // update the config in the GUI controller
            this.offerGUIController.offerDataUpdatedWithConfig(config);
        } catch ( Throwable e) {
            OffersLog.w( "Offers", "Exception occurred in OfferDataUpdatedWithConfig: " + e );
            e.printStackTrace();
        }
    }

    @Override
    public void OfferDownloaded(Offer inOffer) {
        // Offers that arrive while the list is null, before init or after closeSession, are
        // dropped.
        if( offersList != null )
            offersList.add( inOffer );
    }

    @Override
    public void OfferDownloadControllerFailed(String err) {
        // download failures are ignored
    }


    // --------------------------------------------------------------------
    // public method for delegate callback from OfferData elements
    // --------------------------------------------------------------------
    @Override
    public OfferConfig getOfferConfig()
    {
        OfferConfig icfg = null;

        // Returns null when no download controller is present.
        if( this.offerDownloadController != null )
            icfg = this.offerDownloadController.getCurrentOfferConfig();

        return( icfg );
    }

    @Override
    public void offerWasReleasedWithIndex(Offer inOffer, Integer index) {
        // Records the released offer's id as displayed; an empty id string makes
        // addOfferToDisplayedList throw.
        addOfferToDisplayedList( inOffer.getId().toString() );
    }

    @Override
    public boolean areOffersWithCountReadyInOrder(Integer inCount, ArrayList<String> inDisplayedOffers ) {
        // A count of zero is never reported as ready.
        if ( inCount.equals( 0 ) )
            return( false );

        boolean	result = false;

        if( inDisplayedOffers == null )
            throw new IllegalArgumentException("Null displayedOffers");


        // Walks offersList in order. Displayed offers before the first ready one are skipped, each
        // unseen ready offer raises readyCount, and the first unseen offer that is not ready ends
        // the walk with false. The result becomes true once readyCount equals inCount, or when the
        // ready offer is the list's last element. Example: for A (displayed), B ready, C ready and
        // inCount 2, A is skipped, B makes readyCount 1 and continues, and C makes it 2, giving
        // true. With inCount 3, C is the last element, so the result is still true.
        Integer readyCount = 0;
        List<Offer> products = this.offersList;
        for (Offer vInOffer : products) {
            boolean displayed = false;

            for (String offerID : inDisplayedOffers) {
                if (offerID.compareTo(vInOffer.getId().toString()) == 0) {
                    displayed = true;
                    break;
                }
            }

            if (displayed == false) {

                if (vInOffer.readyToDisplay()) {
                    // is it the last item? then count as ready...
                    readyCount = readyCount +1;
                    // lastItem is compared by reference, so only the object at the end of the list
                    // counts as last; an empty list never enters the loop and returns false.
                    Offer lastItem = products.get( products.size()-1 );
                    if( !readyCount.equals( inCount ) && lastItem != vInOffer )
                        continue;
                    result = true;
                }
                break;// stop at the first unseen offer that is not ready, or once the count is reached
            }

            // Only displayed offers reach this check, because unseen ones either continue or break
            // above; a displayed offer after a counted ready one ends the walk with false.
            if ( readyCount != 0)
                break;
        }

        return( result );
    }

    @Override
    public Offer nextOfferDataFromListUsingFilter( ArrayList<String> inDisplayedOffers ) {

        if( inDisplayedOffers == null )
            throw new IllegalArgumentException("Null displayedOffers");

        // Returns the first offer in download order whose id is not in inDisplayedOffers and that
        // is ready to display, or null when none qualifies or the list is empty. The filter is the
        // caller's list, not offersDisplayed.
        if (this.offersList.size() > 0) {

            List<Offer> products = this.offersList;
            for (Offer vInOffer : products) {

                boolean displayed = false;

                for (String offerID : inDisplayedOffers) {
                    if (offerID.compareTo(vInOffer.getId().toString()) == 0) {
                        displayed = true;
                        break;
                    }
                }

                if (displayed == true) {
                    continue;   // already seen this offer, skip it..
                }

                if( vInOffer.readyToDisplay() )
                {
                    return vInOffer;
                }
            }
            return( null );
        }
        return( null );
    }

    @Override
    public boolean offerDataAvailable() {

        // True as soon as any offer has downloaded, whether or not it is ready to display.
        return this.offersList.size()>0;
    }
    

    // offer display is now responsible for pinging and keeping track of offer visibility
    @Override
    public void activateOfferWithIndex(Offer inOfferData, Integer index) throws IllegalArgumentException {
        // The index is checked before the dialog decision, so a null or negative index throws
        // without activating anything.
        if( index == null || index < 0 ) {
            throw new IllegalArgumentException( "Invalid index specified for offer" );
        }
        
        // The activation data carries only the index; the same map reaches the handler either
        // directly or through the dialog's OK button.
        HashMap<String, Object> dict = new HashMap<>(1);

        dict.put("index", index);

        OffersLog.d("Offers", "Offer activated with [type " + inOfferData.getType() + "][idx " + index + "]");

        OfferActivationHandler.DialogType dialogType = offerActivationHandler.isDialogRequiredForOffer(inOfferData);

        // Offers needing any dialog type are routed to the dialog, and doDisplayActivationDialog
        // throws for every type except open-URL.
        if( dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED )
        {
            if( ENABLE_ACTIVATION_DIALOG )
            {
                // Returns at once: in the generated subclass the dialog is prepared on a
                // background thread and shown through a posted handler, so errors there are logged
                // and never reach this caller.
                this.displayActivationDialog( dialogType, inOfferData, dict );
            }
            else
            {
                this.offerActivationHandler.activateOffer( inOfferData, dict );
            }
        }
        else
            this.offerActivationHandler.activateOffer( inOfferData, dict );
    }

    @Override
    public int remainingNewOffersToDisplay() {
        // Counts offers in offersList whose id is absent from offersDisplayed; repeated ids in
        // offersDisplayed do not change the count. Example: offers A, B and C with A and C
        // displayed give 1.
        int remaining = 0;

        if( this.offersList != null && this.offersList.size() > 0 )
        {
            List<Offer> anArray = this.offersList;
            for( Offer vInOffer : anArray )
            {
                boolean displayed = false;

                for( String offerID : this.offersDisplayed )
                {
                    if ( offerID.equals( vInOffer.getId().toString() ) )
                    {
                        displayed = true;
                    }
                }

                if ( displayed == false )
                {
                    remaining = remaining +1;
                }
            }
        }

        return( remaining );
    }

    @Override
    public boolean hasOfferBeenDisplayed(String inOfferID)
    {
        // Null and empty ids are rejected; the lookup is an exact string match against
        // offersDisplayed.
        if ( inOfferID == null || inOfferID.isEmpty() ) throw new IllegalArgumentException("Invalid offerId supplied");

        return( this.offersDisplayed.contains( inOfferID ) );
    }


    public void addOfferToDisplayedList( String inOfferID )
    {
        if (inOfferID == null || inOfferID.isEmpty()) throw new IllegalArgumentException("Invalid offer Id specified when adding offer to the displayed list");

        this.offersDisplayed.add( inOfferID );
    }

    // --------------------------------------------------------------------
    // public method for delegate callback from OfferGUIControllerDelegate
    // --------------------------------------------------------------------

    @Override
    public void guiControllerWillResignScreen() {
        // Hands drawing back to the listener when the offer GUI leaves the screen; nothing happens
        // if the listener has been collected.
        OfferSessionListener delegate = this.offerSessionListener.get();
        if( delegate != null )
            delegate.restartDrawing();
    }

    @Override
    public void guiControllerWillTakeOverScreen() {
        // Pauses the host's drawing before the offer GUI covers the screen.
        OfferSessionListener delegate = this.offerSessionListener.get();
        if( delegate != null )
            delegate.pauseDrawing();
    }


    // --------------------------------------------------------------------
    // public method for offer background change
    // --------------------------------------------------------------------
    public void offerBackgroundChanged( Intent inIntent ) {
        // A missing "active" extra reads as false and is reported as offers closed.
        boolean status = inIntent.getBooleanExtra( "active", false );
        if( status ) {
            OfferSessionListener delegate = this.offerSessionListener.get();
            if( delegate != null ) {
    		    delegate.offersReleased();
            }
        } else {
            OfferSessionListener delegate = this.offerSessionListener.get();
            if( delegate != null ) {
    		    delegate.offersClosed();
            }
        }
    }
    
    // --------------------------------------------------------------------
    // public methods for Android
    // --------------------------------------------------------------------
    public void	onConfigurationChanged( Activity activity, Configuration newConfig ) {
        // These lifecycle hooks forward to offerGUIController, which exists only between init and
        // closeSession.
        OffersLog.d("Offers", "onConfigurationChanged");

        offerGUIController.onConfigurationChanged( activity, newConfig );
    }

    public void	onSaveInstanceState( Activity activity, Bundle outState ) {
        OffersLog.d("Offers", "onSaveInstanceState");

        offerGUIController.onSaveInstanceState( activity, outState );
    }

    public void	onRestoreInstanceState( Activity activity, Bundle savedInstanceState ) {
        OffersLog.d("Offers", "onRestoreInstanceState");
        // Restores only when the bundle holds the "offerUIWasActive" key; otherwise the saved
        // activity is left as it was.
        if( savedInstanceState.containsKey( "offerUIWasActive" ) ) {
            OffersLog.d("Offers", "UI was active.  Restoring....");

            // Activation dialogs are shown over the activity that the UI comes back over
            activityForOfferGui = activity;
            offerGUIController.onRestoreInstanceState( activity, savedInstanceState );
        }
    }

    public void	onPause() {
        offerGUIController.onPause();
    }
    public void	onResume() {
        offerGUIController.onResume();
    }



    @UiThread
    /* called in the UI thread from displayActivationDialog */
    void doDisplayActivationDialog(Activity activityForDialog, OfferActivationHandler.DialogType dialogType, Offer originalOffer, HashMap<String, Object> activationData) {

        // Fails fast on a null offer, on no saved activity, or on any dialog type other than
        // open-URL. The activity check reads the field, while the dialog is built on the activity
        // passed in.
        if( originalOffer == null )
            throw new IllegalArgumentException("No offer to display after dialog");

        if( activityForOfferGui == null )
            throw new IllegalStateException( "No activity saved for dialog" );

        // only the URL dialog type is supported
        if( dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL )
            throw new IllegalArgumentException( "Only URL dialog type supported" );

        offerToDisplayAfterActivationDialog = originalOffer;

        offerActivationData = activationData;

        AlertDialog.Builder builder = new AlertDialog.Builder(activityForDialog);

        // Always true after the type check above, so the builder always gets the URL prompt.
        if( dialogType == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL ) {
            builder.setCancelable(true)
                .setTitle("Open Web Page")
                .setMessage("You are about to leave the game to view an offer in the web browser. Would you like to proceed?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // OK activates the offer and activation data stored in the fields at the
                        // moment it is pressed.
                        offerActivationHandler.activateOffer( OfferPrivateSession.this.offerToDisplayAfterActivationDialog,
                                OfferPrivateSession.this.offerActivationData);

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        // Cancel goes through dialog.cancel, which runs the cancel listener below,
                        // and that listener does nothing further.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });
        }

        // create and show need a thread with a looper; the generated subclass posts this method to
        // its handler for that.
        AlertDialog alertDialog = builder.create();

        OffersLog.d( "Offers", "Showing activation dialog" );
        alertDialog.show();
    }

    @Background
    /* called in the background thread from activateOfferWithIndex */
    void displayActivationDialog(OfferActivationHandler.DialogType dialogType, Offer originalOffer, HashMap<String, Object> inDictionary) {

        // Reads activityForOfferGui at call time and passes it on; in the generated subclass this
        // runs on BackgroundExecutor before the dialog step is posted back.
        this.doDisplayActivationDialog( activityForOfferGui, dialogType, originalOffer, inDictionary );
    }



    @Override
    public void annotationsClosedown() {
        // Shut down static references.
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject( this, OfferPrivateSession_.class );
    }
}
