/*
 * Stand-in for the maker's terms library (libterms): the terms dialog's look, which this
 * stand-in has no dialog to apply to.
 */
package com.velteno.libterms;

public class TermsUIConfig {
}
