package com.velteno.liboffers.utils;

/**
 * Implemented by annotated beans that release their generated subclass's static references when
 * they close, so that the next use builds them anew.
 */
public interface AnnotationsClosedown {

	void annotationsClosedown();
}
