/*
 * Models a form of numeric inputs for the survey UI, extending the multiple-text model with an
 * optional sum-to-target rule. When an input in the form carries the isSumToTarget flag, the
 * constructor parses the resolved total once. After that, onTextChanged recomputes the running sum
 * and remainder into shared string fields, and validateAnswer, getInstructionText and
 * shouldHideExtendedFab read those fields to pick messages and decide acceptance. getAnswer adds
 * the running sum as one more child packet for the flagged input. Without the flag, validation
 * only checks that each value is present and numeric up to Integer.MAX_VALUE.
 */
package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUIMultipleNumericInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.math.BigDecimal;

import org.json.JSONObject;

public class SayUIMultipleNumericReactorModel extends SayUIMultipleTextReactorModel implements SayUIMultipleNumericInterface {
    /**
     * Marker compared against inputType; any other value, including the default 0, means integer
     * handling.
     */
    public static int INPUT_TYPE_DECIMAL = 5;
    /**
     * Sum state: totalStr is the parsed target written back as text, totalSum the current sum and
     * remainingStr the target minus the sum. totalSum stays null until the first calculateSum
     * call.
     */
    private String totalStr, totalSum, remainingStr;
    public int inputType;
    private int totalInt;
    private double totalDouble;
    private BigDecimal totalBigDecimal;

    private static final String XML_ATTRIBUTE_TOTAL = "total";
    /**
     * Tri-state cache for isSumToTarget(): null means the form items have not been scanned yet.
     */
    private Boolean isSumToTarget = null;
    /**
     * Id of the flagged total input, set as a side effect of the first isSumToTarget() scan;
     * getAnswer uses it for the extra sum packet.
     */
    private String totalObjectId;

    public SayUIMultipleNumericReactorModel(ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController) {
        this.contentObject = contentObject;
        this.reactorSection = reactorSection;
        this.srvController = srvController;
        // contentObject and reactorSection must already be assigned here, since isDecimalAllowed
        // and isSumToTarget read them.
        if (isDecimalAllowed()) {
            inputType = INPUT_TYPE_DECIMAL;
        }

        if (isSumToTarget()) { // this means there is a total set
            String resolvedTotal = this.getResolvedTotal();
            //save the "total"
            totalStr = "";
            // These defaults stay when the total does not parse, so a bad total leaves totalStr
            // empty and later validation falls into the NumberFormatException path.
            totalDouble = 0;
            totalBigDecimal = new BigDecimal(0);
            totalInt = 0;
            totalSum = null;
            remainingStr = "";
            try {
                if (inputType == INPUT_TYPE_DECIMAL) {
                    // Decimal mode keeps two forms: the double for totalStr and for comparison,
                    // and the BigDecimal for exact subtraction in calculateSum. For example, a
                    // total of "12.5" gives totalStr "12.5".
                    totalDouble = Double.parseDouble(resolvedTotal);
                    totalBigDecimal = new BigDecimal(resolvedTotal);
                    totalStr = Double.toString(totalDouble);
                } else {
                    // Integer mode rejects a fractional total such as "12.5", which leaves
                    // totalStr empty.
                    totalInt = Integer.parseInt(resolvedTotal);
                    totalStr = Integer.toString(totalInt);
                }
            } catch (NumberFormatException e) {
                // an unparsable total is ignored
            }
        }
    }

    @Override
    public String getResolvedTotal() {
        Form form = (Form) contentObject;
        String valueToResolve = form.getProperty(XML_ATTRIBUTE_TOTAL);
        // Commas become dots, so a total written as "12,5" parses as 12.5 in the constructor.
        return reactorSection.getCompiledText(valueToResolve).toString().replace(',', '.');
    }

    @Override
    public boolean validateAnswer(String[] parsedValues) {
        if (isSumToTarget()) {
            //check if the total is reached
            try {
                // Acceptance needs totalSum to equal the target exactly. Decimal mode clears the
                // message. Integer mode still returns true but sets the current/remaining text,
                // e.g. "Current 100<br>Remaining 0".
                if (inputType == INPUT_TYPE_DECIMAL) {
                    double total = Double.parseDouble(totalStr);
                    if ((totalSum != null) && (Double.parseDouble(totalSum) == total)) {
                        validationErrorString = "";
                        return true;
                    }
                } else {
                    int total = Integer.parseInt(totalStr);
                    if ((totalSum != null) && (Integer.parseInt(totalSum) == total)) {
                        validationErrorString = getStyleString("sayui-toolbar-validate-current-remaining", "Current $current&lt;br&gt;Remaining $remaining");
                        validationErrorString = validationErrorString.replace("$current", totalSum).replace("$remaining", remainingStr);
                        return true;
                    }
                }
            } catch (NumberFormatException ex) {
                // Reached when totalStr or totalSum does not parse. A null or non-empty totalSum
                // is accepted here. Only the empty totalSum that calculateSum writes after
                // unparsable input gets the total message and false.
                if (!"".equals(totalSum)) {
                    return true;
                }
                validationErrorString = getStyleString("sayui-must-meet-total-txt", "Please fill in the fields for a total of $total").replace("$total", totalStr);
                validationErrorString = reactorSection.getCompiledText(validationErrorString).toString();
                return false;
            }

            // Target not met: the first non-empty value fixes the message and returns false. With
            // a total of 100, values 30 and 50 give remaining "20" and the current/remaining
            // message, while 60 and 50 give "-10" and the total message.
            for (String parsedValue : parsedValues) {
                if (parsedValue.isEmpty()) {
                    continue;
                }

                if (remainingStr.startsWith("-")) {
                    // remaining starts with a minus sign, so it means
                    // that we've exceeded the available amount
                    validationErrorString = getStyleString("sayui-must-meet-total-txt", "Please fill in the fields for a total of $total").replace("$total", totalStr);
                } else {
                    // we haven't reached the end, so show the current status
                    validationErrorString = getStyleString("sayui-toolbar-validate-current-remaining", "Current $current&lt;br&gt;Remaining $remaining").replace("$current", totalSum).replace("$remaining", remainingStr);
                }
                validationErrorString = reactorSection.getCompiledText(validationErrorString).toString();
                return false;
            }
            // Every value is empty, so only the total message is shown.
            validationErrorString = getStyleString("sayui-must-meet-total-txt", "Please fill in the fields for a total of $total").replace("$total", totalStr);
            validationErrorString = reactorSection.getCompiledText(validationErrorString).toString();
            return false;
        } else {
            validationErrorString = "";

            // Without a target, each value must be present and parse as a double no greater than
            // Integer.MAX_VALUE. A parse failure and an oversize value both land in the catch
            // below with the same range message.
            for (String parsedValue : parsedValues) {
                if (parsedValue.isEmpty()) {
                    validationErrorString = getStyleString("sayui-toolbar-fill-in-all-fields-txt", "Please fill in all fields");
                    return false;
                }
                try {
                    if (Double.parseDouble(parsedValue) > Integer.MAX_VALUE) {
                        throw new NumberFormatException();
                    }
                } catch (Exception e) {
                    validationErrorString = getStyleString("sayui-toolbar-numinput-invalidnum-txt", "Please enter a value between $min and $max");
                    validationErrorString = validationErrorString.replace("$min", "0");
                    validationErrorString = validationErrorString.replace("$max", Integer.toString(Integer.MAX_VALUE));
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public String getInstructionText() {
        // Validates a single empty value only to refresh validationErrorString. With a target, the
        // empty value is skipped, so the total message results unless the sum already matches;
        // without one, the fill-in-all-fields message results.
        validateAnswer(new String[]{""});
        return validationErrorString;
    }

    public void calculateSum(String[] parsedValues) {
        String current = "";
        String remaining = "";
        BigDecimal bigDecimalTotal = new BigDecimal(0);

        if (isSumToTarget()) {
            double sum = 0;
            bigDecimalTotal = new BigDecimal(0);

            // A double and a BigDecimal are accumulated side by side. Decimal mode reports the
            // BigDecimal, so "0.1" plus "0.2" reads "0.3". Integer mode truncates the double sum,
            // so a lone "2.7" counts as 2.
            for (String parsedValue : parsedValues) {
                if (parsedValue.equalsIgnoreCase("")) {
                    continue;
                }
                try {
                    sum += Double.parseDouble(parsedValue);
                    bigDecimalTotal = bigDecimalTotal.add(new BigDecimal(parsedValue));
                } catch (NumberFormatException e) {
                    // On unparsable input, totalSum and remainingStr are set to empty strings.
                    // Validation then ends in the NumberFormatException path and returns false.
                    totalSum = current;
                    remainingStr = remaining;
                    return;
                }
            }

            if (inputType == INPUT_TYPE_DECIMAL) {
                current = bigDecimalTotal.toString();
                // BigDecimal keeps the scale of its operands, so target "10" minus sum "9.5" gives
                // "0.5", and an exact hit entered as "10.0" reads "0.0" rather than "0".
                remaining = totalBigDecimal.subtract(bigDecimalTotal).toString();
            } else {
                int sumInt = (int) sum;
                current = Integer.toString(sumInt);
                remaining = Integer.toString((totalInt - sumInt));
            }
            totalSum = current;

            remainingStr = remaining;
        }
    }

    @Override
    public void onTextChanged(String[] parsedValues) {
        // Every text change recomputes the sum state that validation and the FAB check read.
        this.calculateSum(parsedValues);
    }

    @Override
    public Boolean isSumToTarget() {
        if (isSumToTarget != null)
            return isSumToTarget;

        isSumToTarget = false;

        Form form = (Form) contentObject;
        // The loop does not stop at the first match, so with several flagged inputs totalObjectId
        // ends as the last one.
        for (int i = 0; i < form.formItems.length; i++) {
            ContentObject co = reactorSection.getObject(form.formItems[i].getItemObjectId());
            if (co instanceof TextInput) {
                TextInput input = (TextInput) co;
                if (input.getBooleanProperty("isSumToTarget", false)) {
                    isSumToTarget = true;
                    totalObjectId = form.formItems[i].getItemObjectId();
                }
            }
        }

        return isSumToTarget;
    }


    @Override
    public Object getAnswer(JSONObject json) {
        AnswerPacket answer = (AnswerPacket) super.getAnswer(json);
        // The sum packet is added only when a flagged input exists and calculateSum has run at
        // least once. Its answer id is cut after the first dot, the same way the parent trims its
        // child packets.
        if ((totalObjectId != null) && (totalSum != null)) {
            AnswerPacket[] ansPackets = new AnswerPacket[answer.ansPackets.length + 1];
            for (int i = 0; i < ansPackets.length; i++) {
                if (i < answer.ansPackets.length)
                    ansPackets[i] = (AnswerPacket) answer.ansPackets[i];
            }
            ansPackets[answer.ansPackets.length] = new AnswerPacket(reactorSection.getId(), totalObjectId, totalSum);
            ansPackets[answer.ansPackets.length].answerId = ansPackets[answer.ansPackets.length].answerId.substring(ansPackets[answer.ansPackets.length].answerId.indexOf(".") + 1).trim();
            answer.ansPackets = ansPackets;
        }
        return answer;
    }

    @Override
    public String getSubtitle() {
        String subtitle = getStyleString("sayui-must-meet-total-txt", "Please fill in the fields for a total of $total");
        subtitle = subtitle.replace("$total", totalStr);
        return subtitle;
    }

    @Override
    public boolean isDecimalAllowed() {
        // -1 is the default for an absent property, so any set value, including 0, enables decimal
        // mode.
        return contentObject.getPropertyInt("decimal-places-allowed", -1) != -1;
    }

    @Override
    public boolean shouldHideExtendedFab() {
        // Only the exact string "0" counts as reached, so a decimal remainder such as "0.0" relies
        // on the empty error string instead.
        return "0".equals(remainingStr) || validationErrorString.isEmpty();
    }
}
