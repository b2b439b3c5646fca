/*
 * A mutable holder that pairs a label with a list of JSON action button definitions, both set only
 * through setters.
 */
package com.drabevan.say.ui.items;

import java.util.List;

import org.json.JSONObject;

public class SayUIActionButton {
    
    /**
     * This stays null until setActionButtons is called, and the getter returns the same list
     * reference it was given.
     */
    private List<JSONObject> actionButtons;
    
    private String label;

    public List<JSONObject> getActionButtons() {
        return actionButtons;
    }
    public String getLabel() {
        return label;
    }

    public void setActionButtons(List<JSONObject> actionButtons) {
        this.actionButtons = actionButtons;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
