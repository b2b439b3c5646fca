/*
 * Barcode input controller that keeps ImageInputViewController's behaviour unchanged.
 */
package com.dorvovik.ui.controller;

public class MultiTypeBarcodeInputController extends ImageInputViewController {
	
}
