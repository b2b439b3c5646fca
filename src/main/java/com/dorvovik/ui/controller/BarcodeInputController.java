/*
 * Declares a subclass of ImageInputViewController that adds or overrides nothing.
 */
package com.dorvovik.ui.controller;

public class BarcodeInputController extends ImageInputViewController {

}
