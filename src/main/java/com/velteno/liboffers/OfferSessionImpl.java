package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of {@link OfferSession}
 *
 */
public class OfferSessionImpl implements OfferSession {

	private static final String TAG = "Offers";

	private Context context = null;
	private OfferPrivateSession privateSession = null;

	/**
	 * Validates the arguments and initialises the private session. Failures inside init are
	 * logged and not rethrown, so the constructor can return with a session that failed to
	 * initialise.
	 */
	OfferSessionImpl(OfferSessionListener listener, String theme, StoreType storeType, Context context)
			throws IllegalArgumentException {

		OffersLog.publicAPI(TAG, "initialiseSession "
				+ "[listener " + listener + "]"
				+ "[theme " + theme + "]"
				+ "[app " + DeviceUtils.getApplicationName(context) + "]"
				+ "[store " + storeType.toString() + "]");

		// Set before the checks below because getSession() throws IllegalStateException while
		// context is null.
		this.context = context;

		if (listener == null) {
			throw new IllegalArgumentException("Offers Error: invalid listener specified");
		}

		if (theme == null) {
			throw new IllegalArgumentException("Offers Error: invalid theme specified");
		}

		if (theme.isEmpty()) {
			throw new IllegalArgumentException("Offers Error: empty theme specified");
		}

		try {

			// Init the private session
			getSession().init(listener, theme, storeType);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			// A failed init still closes down the private session's annotations, as closeSession()
			// does.
			getSession().annotationsClosedown();
		}

	}

	/*
	 * 
	 * OfferSession implementation 
	 * 
	 */

	@Override
	public void activateUIOverActivity(final Activity activity, OffersCorner corner, OffersFrameInterval interval)
			throws IllegalArgumentException {

		OffersLog.publicAPI(TAG, "activateUIOverActviity " 
				+ "[" + activity + "]" 
				+ "[" + corner + "]"
				+ "[" + interval + "]");

		if (activity == null) {
			throw new IllegalArgumentException("Offers Error: invalid activity specified");
		}

		// Nothing to do if the UI is already showing
		if (getSession().isUIActive()) {
			OffersLog.publicAPI(TAG, "Offer UI already active");
			return;
		}

		try {

			// Activate the UI in the private session
			getSession().activateUIOverActivity(activity, corner, interval);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Deactivate the UI if it is currently installed in a controller
	 * 
	 */
	@Override
	public void deactivateUI() {

		OffersLog.publicAPI(TAG, "deactivateUI");

		// This check runs outside the try, as in activateUIOverActivity, so an exception from
		// getSession() reaches the caller.
		if (!getSession().isUIActive()) {
			OffersLog.publicAPI(TAG, "Offer UI is not active");
			return;
		}

		try {

			// Deactivate the UI in the private session
			getSession().deactivateUI(false);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		return;
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {

		OffersLog.publicAPI(TAG, "onConfigurationChanged");

		try {

			// Call the private session
			getSession().onConfigurationChanged(activity, newConfig);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {

		OffersLog.publicAPI(TAG, "onPause");

		try {

			// Call the private session
			getSession().onPause();

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {

		OffersLog.publicAPI(TAG, "onRestoreInstanceState");

		try {

			// Call the private session
			getSession().onRestoreInstanceState(activity, savedInstanceState);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {

		OffersLog.publicAPI(TAG, "onResume");

		try {

			// Call the private session
			getSession().onResume();

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {

		OffersLog.publicAPI(TAG, "onSaveInstanceState");

		try {

			// Call the private session
			getSession().onSaveInstanceState(activity, outState);

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void closeSession() {

		OffersLog.publicAPI(TAG, "closeSession");

		try {

			// Close the private session
			getSession().closeSession();

		} catch (Throwable e) {
			OffersLog.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			// Runs even when closeSession() threw. With both fields cleared, later calls into
			// getSession() throw IllegalStateException. The lifecycle methods log it, while
			// activateUIOverActivity and deactivateUI let it escape from their isUIActive check.
			getSession().annotationsClosedown();
			context = null;
			privateSession = null;
		}
	}

	/**
	 * Get the singleton private session.
	 * 
	 * @return {@link OfferPrivateSession} instance (singleton)
	 */
	private OfferPrivateSession getSession() {

		// Created once on first use and reused until closeSession() clears it.
		if (privateSession != null) {
			return privateSession;
		}

		if (context == null) {
			throw new IllegalStateException("Offers Error: No static context set yet");
		}

		try {

			// Get the class and method with the Context param
			Class<?> theClass = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");
			Method method = theClass.getMethod("getInstance_", Context.class);

			// A null receiver is passed, so getInstance_ has to be static. A result that is not an
			// OfferPrivateSession fails the cast, and the ClassCastException reaches the caller
			// unchanged.
			privateSession = (OfferPrivateSession)method.invoke(null, context);

		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Offers Error: Unable to get the private session class", e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Offers Error: Unable to get the getInstance() method", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Offers Error: Unable to call method", e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Offers Error: Unable to call method", e);
		}

		return privateSession;
	}
}
