/*
 * Sends a forgot-password request for the Say UI and routes the back-to-login command.
 * resetPassword stores the user id that getAnswerPacket later puts in the request, so it must run
 * before any packet is sent. It loads the screen and starts a 15-second timeout with the
 * no_connection target. If connected, it sends the packet right away. Otherwise it asks the
 * controller to connect with "__sayuiforgotpassword" as the success target and unloads the screen.
 */
package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUIForgotPasswordInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge interface to support Say UI Views
 * with pass-through data from Forgot Password
 * 
 */
public class SayUIForgotPasswordReactorModel extends SayUIReactorModel 
                                             implements SayUIForgotPasswordInterface, SayUIReactorInterface
{
    /**
     * Set by resetPassword and read by getAnswerPacket. It stays null until a reset is requested.
     */
    private String resetPasswordUsername;

    // From SayUIForgotPasswordInterface
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    public String findCommandTarget(String commandId)
    {
        if(contentObject instanceof DisplayableObject)
        {
            DisplayableObject dobj = (DisplayableObject)contentObject;
            // commandIds and commandTargets are parallel arrays, so a match at index i returns
            // target i. If there is no match, or the object is not displayable, the result is
            // null.
            for (int count = 0; count < dobj.commandIds.length; count++) {
                if (dobj.commandIds[count].equals(commandId))
                    return dobj.commandTargets[count];
            }
        }
        return null;
    }

    // From SayUIForgotPasswordInterface
    public void resetPassword(String userId)
    {
        this.resetPasswordUsername = userId;

        // load the relevant screen
        reactorSection.invokeTarget("__load");

        // Timeout for reset password - 15000ms
        reactorSection.invokeTarget("__starttimeout(start_reset_password,no_connection,15000)");

        if(reactorSection.getReactorController().isConnectedOrConnecting())
            sendResetPacket();
        else
        {
            reactorSection.getReactorController().tryConnectWithSuccessTarget(this.reactorSection, "__sayuiforgotpassword",
                                     "no_connection_stop_reset_password_timeout", "__null");
            reactorSection.invokeTarget("__unload");
        }
    }

    public void sendResetPacket() {
        reactorSection.getReactorController().sendPacket(getAnswerPacket());
    }

    private ReactorPacket getAnswerPacket()
    {
        String name = this.reactorSection.getId();
        List<ReactorPacket> pckts = new ArrayList<ReactorPacket>();
        // The user id goes into a single sub-answer "forgot_password.userid" wrapped in a packet
        // named after the content object.
        pckts.add(new AnswerPacket(name, "forgot_password.userid", resetPasswordUsername));

        AnswerPacket data = new AnswerPacket(
                name,
                contentObject.objectId,
                pckts.toArray(new AnswerPacket[pckts.size()]));

        return data;
    }

    @Override
    public void backToLogin() {
        // Invokes the target mapped to "back_cmd", and passes null to invokeTarget when no such
        // command exists.
        reactorSection.invokeTarget(findCommandTarget("back_cmd"));
    }
}
