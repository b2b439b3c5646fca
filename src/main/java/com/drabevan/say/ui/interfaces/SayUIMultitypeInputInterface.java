/*
 * Multitype question contract: JSONObject items, compiled text, initial values looked up by name,
 * and validation over the TableRow list holding the inputs.
 */
package com.drabevan.say.ui.interfaces;

import android.widget.TableRow;

import java.util.List;

import org.json.JSONObject;

public interface SayUIMultitypeInputInterface extends SayUIQuestionInterface {

    List<JSONObject> getItemList();

    String getCompiledText(String orig_text);

    void checkAlternativeVisibility(Object answer_to_consider);

    String getInitialValue(String name);

    boolean validateAnswer(List<TableRow> rows);

    String getValidationErrorString();

    boolean isOptionalResponse();

    /**
     * Declared alongside isOptionalResponse as a separate flag.
     */
    boolean hasOnlyOptionalInputs();
}
