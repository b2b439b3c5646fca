/*
 * Declares an empty class with no fields or methods.
 */
package com.dorvovik.ui.controller;

public class CameraFrameLuminanceSource {}
