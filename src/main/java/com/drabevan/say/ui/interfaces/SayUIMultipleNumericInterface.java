/*
 * Extends multiple text input with sum-to-target, resolved total and decimal flags.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIMultipleNumericInterface extends SayUIMultipleTextInterface {
    boolean shouldHideExtendedFab();
    /**
     * Returns a boxed Boolean, so the value can be null.
     */
    Boolean isSumToTarget();
    String getResolvedTotal();
    String getInstructionText();

    String getSubtitle();

    public boolean isDecimalAllowed();
}
