/*
 * Callback interface through which listeners receive a ReactorEventObject.
 */
package com.dorvovik;

public interface ReactorEventListener {
    void onReactorEvent(ReactorEventObject obj);
}
