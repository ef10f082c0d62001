package com.velteno.liboffers.session;

/**
 * Told by the {@link OfferGUIController} when its offers take over the screen and give it back.
 */
public interface OfferGUIControllerDelegate {

	void guiControllerWillResignScreen();

	void guiControllerWillTakeOverScreen();
}
