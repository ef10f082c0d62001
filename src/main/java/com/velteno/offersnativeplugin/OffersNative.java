package com.velteno.offersnativeplugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.utils.OffersLog;

/**
 * Bridge between native code and libOffers. The parent Activity and the OfferSession are static,
 * so every instance shares them: the last constructor or setActivity call wins, and a session
 * created through one instance outlives it. Work requested through the *OnUIThread methods runs on
 * the Activity's UI thread, and libOffers events come back through the native callbacks.
 */
public class OffersNative implements OfferSessionListener {

    private static final String LOG_TAG = "OffersNative";

    // Enable native logging for this class?
    private static final boolean ENABLE_NATIVE_LOGGING = false;

    /**
     * Nanoseconds per millisecond, used to divide the native touch timestamps. For example,
     * 2,500,000,000 ns becomes 2500 ms.
     */
    private static final long NS_PER_MS = 1000000;

    private String theme = "universal"; // Theme to use

    private String resourcePackageName = null;   //the resource package name

    /**
     * Set from native ordinals by the *OnUIThread methods and read on the UI thread by
     * activateOffersUI.
     */
    private OfferSession.OffersCorner cornerToDisplayFrom;
    private OfferSession.OffersUpdateMethod updateMethod;
    private OfferSession.OffersFrameInterval frameInterval;
    /**
     * Only read when a session is first created, so changing it has no effect while offersession
     * is non-null.
     */
    private OfferSession.StoreType storeType; // Store to use

    // Native callbacks for offers session
    public native void offersClosedCallback();
    /**
     * Each native method needs a registered JNI implementation, otherwise calling it throws
     * UnsatisfiedLinkError.
     */
    public native void offersPauseDrawingCallback();
    public native void offersReleasedCallback();
    public native void offersRestartDrawingCallback();

    // Pointer data for touch events from native code
    private int pointerCount;
    /**
     * Filled by resetPointerData and then by setPointerCoordsData and setPointerIdData for each
     * index 0..pointerCount-1. processTouchEventFromNativeCallback reads all three together, so
     * they must describe the same pointers.
     */
    private MotionEvent.PointerCoords[] pointerCoords;
    private int[] pointerIds;

    /**
     * Pointer to an Activity that the class instance will use as the parent
     * activity for the Offers UI.
     */
    private static Activity mActivity;

    /**
     * Reference to an OfferSession object for communication with libOffers.
     */
    private static OfferSession offersession;

    /**
     * Create an OffersNative instance with no Activity. You must call OffersNative.setActivity() with a value that
     * is not null before the instance will work.
     */
    public OffersNative() {
        OffersLog.publicAPI(LOG_TAG, "Default constructor called");
    }

    /**
     * Create an OffersNative instance and initialise it with an Activity. The Activity passed in will be used as
     * the parent Activity for any Offers UI.
     * @param activity The parent Activity for any Offers UI.
     */
    public OffersNative(Activity activity) {
        OffersLog.publicAPI(LOG_TAG, "Constructor called with currentActivity = " + activity);
        // Overwrites the shared static Activity for every instance, not just this one.
        mActivity = activity;
    } // End instance constructor

    /**
     * Set the Activity for use as the parent for any Offers UI. Do not call unless you want
     * to change the parent Activity.
     * @param activity The Activity for use as the parent for any Offers UI. Value passed in can be null.
     */
    public static void setActivity(Activity activity) {
        OffersLog.publicAPI(LOG_TAG, "Assigning currentActivity: " + activity);
        mActivity = activity;
    }

    /**
     * Try to activate the Offers UI over a given Activity. This will pass in the currentActivity
     * field that this class sets up for us.
     */
    void activateOffersUI() {
        OffersLog.d(LOG_TAG, "activateOffersUI", ENABLE_NATIVE_LOGGING);
        // Does nothing until initialiseOffersSession has created a session.
        if (offersession != null) {
            try {
                // Uses the corner and interval stored by the last activateOffersUIOnUIThread or
                // setFrameIntervalOnUIThread call.
                offersession.activateUIOverActivity(mActivity, cornerToDisplayFrom, frameInterval);
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to activate Offers UI");
                e.printStackTrace();
            }
        }
    } // End activateOffersUI

    /**
     * Try to activate the Offers UI over a given Activity. This will pass in the currentActivity
     * field that this class sets up for us.
     * This serialises the operation onto the Android UI thread.
     */
    public void activateOffersUIOnUIThread(final int cornerToDisplayFrom, final int frameInterval) {
        OffersLog.publicAPI(LOG_TAG, "activateOffersUIOnUIThread");
        // Native ordinals index the enum directly. An out-of-range value throws
        // ArrayIndexOutOfBoundsException here, on the caller's thread, before anything is posted.
        // The fields are written before posting so the Runnable sees them.
        this.cornerToDisplayFrom = OfferSession.OffersCorner.values()[cornerToDisplayFrom];
        this.frameInterval = OfferSession.OffersFrameInterval.values()[frameInterval];
        // Throws NullPointerException if no Activity has been set. The same holds for every
        // *OnUIThread method.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                activateOffersUI();
            }
        });
    }

    /**
     * Try to close the Offers session.
     */
    void closeOffersSession() {
        OffersLog.d(LOG_TAG, "closeOffersSession", ENABLE_NATIVE_LOGGING);
        try {
            if (offersession != null) {
                // offersession is cleared only if closeSession returns normally. If it throws, the
                // old session stays, and initialiseOffersSession will not create a new one.
                offersession.closeSession();
                offersession = null;
            }
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to close offers session");
        }
    } // End closeOffersSession

    /**
     * Try to close the Offers session.
     * This serialises the operation onto the Android UI thread.
     */
    public void closeOffersSessionOnUIThread() {
        OffersLog.publicAPI(LOG_TAG, "closeOffersSessionOnUIThread");
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                closeOffersSession();
            }
        });
    }

    /**
     * Try to de-activate the Offers UI.
     */
    void deactivateOffersUI() {
        OffersLog.d(LOG_TAG, "deactivateOffersUI", ENABLE_NATIVE_LOGGING);
        if (offersession != null) {
            try {
                offersession.deactivateUI();
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to deactivate Offers UI");
                e.printStackTrace();
            }
        }
    } // End deactivateOffersUI

    /**
     * Try to de-activate the Offers UI.
     * This serialises the operation onto the Android UI thread.
     */
    public void deactivateOffersUIOnUIThread() {
        OffersLog.publicAPI(LOG_TAG, "deactivateOffersUIOnUIThread");
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                deactivateOffersUI();
            }
        });
    }

    /**
     * Callback that's called onConfigurationChanged.
     * WARNING: Expects to be called from within the app on the app's main thread!!!
     * @param activity The activity that has detected a configuration change.
     * @param newConfig The new config.
     */
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.publicAPI(LOG_TAG, "onConfigurationChanged");
        // Like the other lifecycle forwards, this does nothing when no session exists. Any failure
        // is logged and not rethrown into the host Activity's lifecycle method.
        if (offersession != null) {
            try {
                offersession.onConfigurationChanged(activity, newConfig);
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to call onConfigurationChanged");
                e.printStackTrace();
            }
        }
    } // End onConfigurationChanged

    /**
     * Notify libOffers that the Activity has been paused.
     * WARNING: Expects to be called from within the app on the app's main thread!!!
     */
    public static void onPause() {
        OffersLog.publicAPI(LOG_TAG, "onPause");
        if (offersession != null) {
            try {
                offersession.onPause();
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to call onPause");
                e.printStackTrace();
            }
        }
    } // End onPause

    /**
     * Notify libOffers that the Activity has restored its UI.
     * WARNING: Expects to be called from within the app on the app's main thread!!!
     * @param activity The activity that has restored its UI.
     * @param savedInstanceState The bundle that the Activity passed to us.
     */
    public static void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        OffersLog.publicAPI(LOG_TAG, "onRestoreInstanceState");
        if (offersession != null) {
            try {
                offersession.onRestoreInstanceState(activity, savedInstanceState);
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to call onRestoreInstanceState");
                e.printStackTrace();
            }
        }
    } // End onRestoreInstanceState

    /**
     * Notify libOffers that the Activity has been resumed.
     * WARNING: Expects to be called from within the app on the app's main thread!!!
     */
    public static void onResume() {
        OffersLog.publicAPI(LOG_TAG, "onResume");
        if (offersession != null) {
            try {
                offersession.onResume();
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to call onResume");
                e.printStackTrace();
            }
        }
    } // End onResume

    /**
     * Notify libOffers that the Activity has requested the UI state be saved.
     * WARNING: Expects to be called from within the app on the app's main thread!!!
     * @param activity The activity that has had its UI saved.
     * @param outState The bundle that the Activity passed to us.
     */
    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.publicAPI(LOG_TAG, "onSaveInstanceState");
        if (offersession != null) {
            try {
                offersession.onSaveInstanceState(activity, outState);
            } catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to call onSaveInstanceState");
                e.printStackTrace();
            }
        }
    } // End onSaveInstanceState

    /**
     * Try to initialise an offers session.
     */
    void initialiseOffersSession() {
        OffersLog.d(LOG_TAG, "initialiseOffersSession", ENABLE_NATIVE_LOGGING);
        try {
            // Creates the session only once. Later calls, even with a different theme or store
            // type, keep the existing session until closeOffersSession clears it. The application
            // context is passed rather than the Activity, and this instance becomes the listener
            // for all session callbacks.
            if (offersession == null) {
                    offersession = OfferSessionFactory.getInstance(this, theme, storeType, mActivity.getApplicationContext());
            }
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to initialise offers session");
        }
    } // End initialiseOffersSession

    /**
     * Try to initialise an offers session.
     * This serialises the operation onto the Android UI thread.
     */
    public void initialiseOffersSessionOnUIThread(final String theme, final int storeType) {
        OffersLog.publicAPI(LOG_TAG, "initialiseOffersSessionOnUIThread");
        this.theme = theme;
        // Same ordinal rule as in activateOffersUIOnUIThread: a bad index throws before the
        // Runnable is posted.
        this.storeType = OfferSession.StoreType.values()[storeType];
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                initialiseOffersSession();
            }
        });
    }

    /**
     * Called when libOffers has to close.
     */
    @Override
    public void offersClosed() {
        // libOffers events are forwarded to native code unchanged. The same holds for
        // offersReleased, pauseDrawing and restartDrawing.
        OffersLog.i(LOG_TAG, "offersClosed", ENABLE_NATIVE_LOGGING);
        offersClosedCallback();
    }

    /**
     * Called when libOffers releases the UI.
     */
    @Override
    public void offersReleased() {
        OffersLog.i(LOG_TAG, "offersReleased", ENABLE_NATIVE_LOGGING);
        offersReleasedCallback();
    }

    /**
     * Called when libOffers has been paused.
     */
    @Override
    public void pauseDrawing() {
        OffersLog.i(LOG_TAG, "pauseDrawing", ENABLE_NATIVE_LOGGING);
        offersPauseDrawingCallback();
    }

    /**
     * Callback to be called from native code to process touch events.
     * @param downTime (down time in nanoseconds)
     * @param eventTime (event time in nanoseconds)
     */
    public boolean processTouchEventFromNativeCallback(long downTime, long eventTime, int action, int metaState, float xPrecision, float yPrecision, int deviceId, int edgeFlags, int source, int flags) {
        OffersLog.publicAPI(LOG_TAG, "processTouchEventFromNativeCallback [" + downTime + "][" + eventTime + "][" + action + "][" + metaState + "][" + xPrecision + "][" + yPrecision + "][" + deviceId + "][" + edgeFlags + "][" + source + "][" + flags + "]");
        // Uses whatever pointer data was last set, so resetPointerData must run first, followed by
        // setPointerCoordsData and setPointerIdData for every index below pointerCount.
        MotionEvent motionEvent = MotionEvent.obtain(downTime/NS_PER_MS, eventTime/NS_PER_MS, action, pointerCount, pointerIds, pointerCoords, metaState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags); // Input is in nanoseconds and must be in milliseconds for MotionEvent.obtain
        OffersLog.d(LOG_TAG, "Created motion event: " + motionEvent, ENABLE_NATIVE_LOGGING);
        // The event goes to the shared Activity as if it came from the screen. The result is the
        // Activity's handled flag.
        boolean processed = mActivity.dispatchTouchEvent(motionEvent); // Send the motion event to the Activity
        OffersLog.d(LOG_TAG, "processTouchEventFromNativeCallback returning: " + processed, ENABLE_NATIVE_LOGGING);
        return processed;
    }

    /**
     * Callback to be called from native code to reset the pointer data for displaying the Offers UI.
     * Effectively sets the size of the data so subsequent calls to the callbacks we use to set the data don't cause array index errors.
     * @param newPointerCount The number of pointers now referenced by the data to set.
     */
    public void resetPointerData(int newPointerCount) {
        OffersLog.publicAPI(LOG_TAG, "resetPointerData [" + newPointerCount + "]");
        // Discards all previously set pointer data. A negative count throws
        // NegativeArraySizeException, and zero gives empty arrays.
        pointerCount = newPointerCount;
        pointerCoords = new MotionEvent.PointerCoords[pointerCount];
        pointerIds = new int[pointerCount];
    }

    /**
     * Called when libOffers has been resumed.
     */
    @Override
    public void restartDrawing() {
        OffersLog.i(LOG_TAG, "restartDrawing", ENABLE_NATIVE_LOGGING);
        offersRestartDrawingCallback();
    }

    /**
     * Try to set the frame interval for the Offers UI.
     */
    void setFrameInterval() {
        // Only logs. The interval stored by setFrameIntervalOnUIThread takes effect the next time
        // activateOffersUI runs.
        OffersLog.d(LOG_TAG, "setFrameInterval", ENABLE_NATIVE_LOGGING);
    } // End setFrameInterval

    /**
     * Try to set the frame interval for the Offers UI.
     * This serialises the operation onto the Android UI thread.
     */
    public void setFrameIntervalOnUIThread(final int frameInterval) {
        OffersLog.publicAPI(LOG_TAG, "setFrameIntervalOnUIThread");
        this.frameInterval = OfferSession.OffersFrameInterval.values()[frameInterval];
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                setFrameInterval();
            }
        });
    }

    /**
     * Callback to be called from native code to set the data for a MotionEvent.PointerCoords entry.
     * Different entries are allowed to have different data, hence the i parameter.
     * @param i The index to set the data for.
     */
    public void setPointerCoordsData(int i, float x, float y, float pressure, float size, float touchMajor, float touchMinor, float toolMajor, float toolMinor, float orientation) {
        OffersLog.publicAPI(LOG_TAG, "setPointerCoordsData [" + i + "][" + x + "][" + y + "][" + pressure + "][" + size + "][" + touchMajor + "][" + touchMinor + "][" + toolMajor + "][" + toolMinor + "][" + orientation + "]");
        MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
        pointerCoord.x = x;
        pointerCoord.y = y;
        pointerCoord.pressure = pressure;
        pointerCoord.size = size;
        pointerCoord.touchMajor = touchMajor;
        pointerCoord.touchMinor = touchMinor;
        pointerCoord.toolMajor = toolMajor;
        pointerCoord.toolMinor = toolMinor;
        pointerCoord.orientation = orientation;
        // i must be in 0..pointerCount-1 from the last resetPointerData, otherwise
        // ArrayIndexOutOfBoundsException is thrown. A fresh PointerCoords is stored on each call,
        // so later calls never alter earlier entries.
        pointerCoords[i] = pointerCoord;
    }

    /**
     * Callback to be called from native code to set the data for a PointerId entry.
     * Different entries are allowed to have different data, hence the i parameter.
     * @param i The index to set the data for.
     * @param pointerId The pointer ID.
     */
    public void setPointerIdData(int i, int pointerId) {
        OffersLog.publicAPI(LOG_TAG, "setPointerIdData [" + i + "][" + pointerId + "]");
        // Same index range as setPointerCoordsData. Ids not set since the last reset stay 0.
        pointerIds[i] = pointerId;
    }

    /**
     * Try to set the update method for the Offers UI.
     */
    void setUpdateMethod() {
        OffersLog.d(LOG_TAG, "setUpdateMethod", ENABLE_NATIVE_LOGGING);
    } // End setUpdateMethod

    /**
     * Try to set the update method for the Offers UI.
     * This serialises the operation onto the Android UI thread.
     */
    public void setUpdateMethodOnUIThread(final int updateMethod) {
        OffersLog.publicAPI(LOG_TAG, "setUpdateMethodOnUIThread");
        this.updateMethod = OfferSession.OffersUpdateMethod.values()[updateMethod];
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                setUpdateMethod();
            }
        });
    }

} // End class OffersNative
