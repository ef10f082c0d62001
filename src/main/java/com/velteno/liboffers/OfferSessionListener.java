package com.velteno.liboffers;

/**
 * Told of the offers UI's changes on the UI thread.
 */
public interface OfferSessionListener {

	/** The released offers have gone from the screen. */
	void offersClosed();

	/** Offers have been released onto the screen. */
	void offersReleased();

	/** The offers UI takes over the screen: the game may stop drawing. */
	void pauseDrawing();

	/** The offers UI gives the screen back: the game may draw again. */
	void restartDrawing();
}
