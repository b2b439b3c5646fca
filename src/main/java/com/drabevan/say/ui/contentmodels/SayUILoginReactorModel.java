/*
 * Drives a login screen. login stores the credentials and, only when the section has a
 * "login.country_choice" object, validates the email and the country. It then starts a load target
 * and a timeout target and either sends at once or connects first. getAnswerPacket nests the user
 * id, the password, the app package name and, when it resolves, a country id under one answer for
 * contentObject. The link and text methods forward fixed identifiers to section targets or to
 * SayUIThemeReactorModel.
 */
package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUILoginInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * LoginReactorModel model
 */

public class SayUILoginReactorModel extends SayUIReactorModel implements SayUILoginInterface, SayUIReactorInterface {

    private String loginUsername;
    private String loginPassword;
    /**
     * -1 means no country chosen. validateCountrySelect rejects any negative value, and
     * getCountryIdFromIndex returns -1 for it.
     */
    private int countryIndexSelected = -1;

    @Override
    public void login(String username, String password) {
        loginUsername = username;
        loginPassword = password;

        // Both checks apply only to forms with the country dropdown. On a failure a section target
        // is invoked and nothing is sent.
        if (hasCountryDropDown()) {
            if (!validateEmail(loginUsername)) {
                reactorSection.invokeTarget("terms_privacy_policy_not_email");
                return;
            }

            if (!validateCountrySelect()) {
                reactorSection.invokeTarget("terms_privacy_policy_no_country");
                return;
            }
        }

        // The load and timeout targets start before the connection check, so both the send path
        // and the connect path run under them.
        reactorSection.invokeTarget("__load");
        reactorSection.invokeTarget("__starttimeout(start_login,no_connection,15000)");

        // With no connection the packet is not sent here; "__sayuilogin" is passed as the success
        // target of the connect attempt.
        if (reactorSection.getReactorController().isConnectedOrConnecting()) {
            Console.println("connected or connecting");
            SendLoginPacket();
        } else {
            Console.println("not connected");
            reactorSection.getReactorController()
                    .tryConnectWithSuccessTarget(reactorSection, "__sayuilogin", "no_connection_stop_login_timeout", "__null");
        }
    }

    @Override
    public boolean dynamicServerLogin() {
        // The stored credentials are used once: they are sent and then overwritten with "", so
        // later calls find "" and send nothing.
        String storedUsername = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("dynamic_server_username");
        if (storedUsername != null && storedUsername.length() > 0) {
            loginUsername = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("dynamic_server_username");
            loginPassword = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("dynamic_server_password");

            // The packet is sent before the stored values are blanked. Unlike login, this skips
            // validation, the load target and the connection check.
            SendLoginPacket();
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("dynamic_server_username","");
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("dynamic_server_password","");
            return true;
        }
        return false;
    }

    private boolean validateEmail(String userEmail) {
        if (userEmail == null || userEmail.length() == 0) return false;

        String PATTERN_EMAIL = "^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$";
        return Pattern.compile(PATTERN_EMAIL, Pattern.CASE_INSENSITIVE).matcher(userEmail).matches();
    }

    public void SendLoginPacket() {
        reactorSection.getReactorController().sendPacket(getAnswerPacket());
    }

    private ReactorPacket getAnswerPacket() {
        Console.println("SayUILoginReactorModel.getAnswerPacket()");
        String currentSectionId = reactorSection.getId();
        List<AnswerPacket> packets = new ArrayList<AnswerPacket>();

        // Every sub-answer carries the current section id, and loginUsername and loginPassword go
        // in exactly as stored.
        packets.add(new AnswerPacket(currentSectionId, "login.userid", loginUsername));
        packets.add(new AnswerPacket(currentSectionId, "login.password", loginPassword));
        packets.add(new AnswerPacket(currentSectionId, "login.packagename", this.getCurrentApplication().getApplicationContext().getPackageName()));
        // The country is added only when the dropdown exists and the index resolves to a numeric
        // id; the lookup runs twice.
        if (hasCountryDropDown() && getCountryIdFromIndex(countryIndexSelected) != -1)
            packets.add(new AnswerPacket(10, currentSectionId, "login.country_choice", getCountryIdFromIndex(countryIndexSelected)));
        return new AnswerPacket(currentSectionId, contentObject.objectId, packets.toArray(new AnswerPacket[packets.size()]));
    }

    @Override
    public void openUrl(String url) {
        reactorSection.getReactorController().openURL(url);
    }

    @Override
    public void forgotPassword() {
        reactorSection.invokeTarget("forgot_password");
    }

    @Override
    public void customLink() {
        reactorSection.invokeTarget(findTargetFromId("login.custom_link"));
    }

    @Override
    public void customLink2() {
        reactorSection.invokeTarget(findTargetFromId("login.custom_link2"));
    }

    @Override
    public void customLink3() {
        reactorSection.invokeTarget(findTargetFromId("login.custom_link3"));
    }

    @Override
    public void openDemoSurvey() {
        reactorSection.invokeTarget(findTargetFromId("login.button_demo_survey"));
    }

    @Override
    public String getTextForIdentifierWithHtml(String id) {
        return SayUIThemeReactorModel.getTextFromId(id, contentObject, reactorSection, false);
    }

    @Override
    public String getTextForIdentifier(String id) {
        return SayUIThemeReactorModel.getTextFromId(id, contentObject, reactorSection);
    }

    @Override
    public String getModelObjectId() {
        return this.contentObject.objectId;
    }

    public boolean hasCountryDropDown() {
        // Presence alone decides: any object under "login.country_choice" counts.
        if (reactorSection.getObject("login.country_choice") != null) return true;
        return false;
    }

    @Override
    public boolean isPanelApp() {
        String isPanelApp = reactorSection.getPropertyValue("panel-app");
        // Only the exact value "1" counts; a missing or any other value gives false.
        if (isPanelApp != null && isPanelApp.equals("1")) return true;
        return false;
    }

    /**
     * Parses the objectId of the item at position index in the form's "login.country_choice"
     * ChoiceInput, so index 0 with a first item id of "44" gives 44. An out-of-range index,
     * including -1, or a non-numeric id is caught and printed, and the method then ends with -1.
     */
    public int getCountryIdFromIndex(int index) {
        if (this.contentObject instanceof Form) {
            Form form = (Form) this.contentObject;
            for (int i = 0; i < form.formItems.length; i++) {
                FormItem item = form.formItems[i];
                ContentObject contentObjectTarget = reactorSection.getObject(item.objectId);
                ChoiceInput choiceInput;
                if (contentObjectTarget instanceof ChoiceInput && contentObjectTarget.objectId.equals("login.country_choice")) {
                    choiceInput = (ChoiceInput) contentObjectTarget;
                    try {
                        return Integer.parseInt(choiceInput.choiceItems[index].objectId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return -1;
    }

    private boolean validateCountrySelect() {
        if (countryIndexSelected >= 0) return true;
        return false;
    }
}
