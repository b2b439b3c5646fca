/*
 * Extends nothing and exposes a single string id of a model object.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIReactorInterface {
    String getModelObjectId();
}
