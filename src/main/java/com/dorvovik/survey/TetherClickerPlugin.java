/*
 * Connects survey script actions and condition checks to a USB tether clicker and to SQLite
 * storage hooks. handleHook dispatches on the hook id. When the "survey_list" view appears, it
 * stops the clicker. Run-condition and evaluate-condition hooks are tested against the clicker
 * download, clicker end and barcode-delete function names. A download remembers the survey
 * instance and hands this plugin to the TetherClicker, which calls back onClickerBarcodesOK and
 * the public setters; these write r_succ, r_clearedtime and r_serialno into that remembered
 * instance. Saving and deleting both throw hooks on the survey's hook manager and treat an empty
 * "return_value" as success.
 */
package com.dorvovik.survey;

import com.dorvovik.Script;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.calrotor.reupensapp.ClickerBarcode;
import com.calrotor.reupensapp.TetherClicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TetherClickerPlugin extends Re4ctorPlugin {

	/**
	 * Function names matched against action and condition strings through
	 * SurveyExpressionEvaluator.isFunction.
	 */
	public static final String CLICKER_END = "clickerend";
	public static final String CLICKER_DOWNLOAD = "clickerdownload";

	/**
	 * Created on the first clicker download and reused afterwards; until then stopClicker does
	 * nothing.
	 */
	private TetherClicker tetherClicker;

	/**
	 * Instance from the most recent clicker download; every setter and the save hook write to it.
	 */
	private SurveyInstance surveyInstance;

	@Override
	public void handleHook(String hookId, Map<String, Object> parameters) {

		// Stopping here releases the USB device whenever the user is back on the survey list.
		if (hookId.equals("onViewAppear")) {
			if ("survey_list".equals(((Re4ctorViewController) parameters
					.get("view_controller"))
					.getObject().objectId)) {
				stopClicker();
			}
		} else if (hookId.equals("compassRunConditionAction")) {
			// The checks below are independent ifs, so every one whose function name matches the
			// action runs.
			String action = (String) parameters.get("action");
			if (SurveyExpressionEvaluator.isFunction(action, CLICKER_DOWNLOAD)) {
				SurveyInstance surveyInstance = (SurveyInstance) parameters
						.get("survey_instance");
				evaluateClickerDownload(surveyInstance);
			}
			if (SurveyExpressionEvaluator.isFunction(action, CLICKER_END)) {
				stopClicker();
			}

			if (SurveyExpressionEvaluator.isFunction(action, "deletebarcode")) {
				SurveyInstance si = (SurveyInstance) parameters
						.get("survey_instance");
				evaluateDeleteBarcode(si,
						Script.getFirstParameter(action));
			}

			if (SurveyExpressionEvaluator.isFunction(action,
					"deleteallbarcodes")) {
				SurveyInstance si = (SurveyInstance) parameters
						.get("survey_instance");
				// Delete-all is expressed as the expression "all_barcodes()", which the survey's
				// resolver turns into the clicker id passed to the delete hook.
				evaluateDeleteBarcode(si, "all_barcodes()");
			}
		}

		// Unlike the action path, deletes here report their result back to the caller through the
		// parameter map.
		if (hookId.equals("compassEvaluateConditions")) {
			String ifAttrib = (String) parameters.get("if_attrib");

			if (SurveyExpressionEvaluator.isFunction(ifAttrib, CLICKER_DOWNLOAD)) {
				SurveyInstance surveyInstance = (SurveyInstance) parameters
						.get("survey_instance");
				evaluateClickerDownload(surveyInstance);
			}

			if (SurveyExpressionEvaluator.isFunction(ifAttrib, "clickerend")) {
				stopClicker();
			}

			if (SurveyExpressionEvaluator.isFunction(ifAttrib, "deletebarcode")) {
				SurveyInstance si = (SurveyInstance) parameters
						.get("survey_instance");
				String forcedAction = evaluateDeleteBarcode(si,
						Script.getFirstParameter(ifAttrib));

				// Only a successful delete writes "return_action" (as "1"); otherwise the map
				// keeps whatever the caller put there.
				if (forcedAction != null) {
					parameters.put("return_action", forcedAction);
				}
			}

			if (SurveyExpressionEvaluator.isFunction(ifAttrib,
					"deleteallbarcodes")) {
				SurveyInstance si = (SurveyInstance) parameters
						.get("survey_instance");
				String forcedAction = evaluateDeleteBarcode(si,
						"all_barcodes()");

				if (forcedAction != null) {
					parameters.put("return_action", forcedAction);
				}
			}

		}
	}

	/**
	 * Public so other code can release the USB device; the null check covers the case where no
	 * download has happened yet.
	 */
	public void stopClicker() {
		if (tetherClicker != null) {
			tetherClicker.cleanupUsb();
		}
	}

	private void evaluateClickerDownload(SurveyInstance surveyInstance) {
		if (surveyInstance == null)
			return;

		// r_succ is reset to "0" before the clicker starts, so a download that never completes
		// leaves "0"; onClickerBarcodesOK sets it to "1" only after a successful save.
		surveyInstance.setVariable("r_succ", "0", false);

		this.surveyInstance = surveyInstance;

		if (tetherClicker == null)
			tetherClicker = new TetherClicker();

		// Passes this plugin as the callback target for barcode results and device details.
		tetherClicker.initClicker(this);
	}

	private String evaluateDeleteBarcode(SurveyInstance surveyInstance,
			String barcode) {
		// The barcode argument is a script expression, so it is resolved to its value before being
		// sent as "clicker_id".
		barcode = surveyInstance.expressionEvaluator.expressionResolver
				.resolveValue(barcode);

		HashMap<String, Object> deleteHookParams = new HashMap<String, Object>();
		deleteHookParams.put("clicker_id", barcode);
		deleteHookParams.put("survey_instance", surveyInstance);
		surveyInstance.reactorSection.getReactorController().getHookManager()
				.throwHook("compassDeleteClickerDataFromSQLite",
						deleteHookParams);

		// A handler signals success by putting "" into "return_value". A null (no handler set it)
		// or any other string gives null, meaning the condition is processed normally.
		String returnValue = (String) deleteHookParams.get("return_value");
		if ("".equals(returnValue)) {
			return "1"; // deleted OK
		} else {
			return null; // process normal
		}
	}

	/**
	 * Returns the save outcome and mirrors it in r_succ: true sets "1", false sets "0".
	 */
	public boolean onClickerBarcodesOK(TetherClicker tetherClicker) {

		List<ClickerBarcode> storedBarcodes = tetherClicker
				.getStoredBarcodes();
		boolean barcodesUploadedOk = saveBarcodesToSQLite(storedBarcodes);

		if (barcodesUploadedOk) {

			setSuccessVariable(1);
			return true;
		} else {

			setSuccessVariable(0);
			return false;
		}
	}

	public void setSuccessVariable(int value) {
		// The int is stored as text, e.g. 1 becomes "1".
		this.surveyInstance.setVariable("r_succ", value + "", false);
	}

	public void setClearedTime(long value) {
		this.surveyInstance.setVariable("r_clearedtime", String.valueOf(value),
				false);
	}

	public void setSerialNo(String serialNo) {
		this.surveyInstance.setVariable("r_serialno", serialNo, false);
	}

	/*
	 * Saves barcodes to a local DB by throwing a hook through the Re4ctor
	 * hook manager.
	 */
	private boolean saveBarcodesToSQLite(List<ClickerBarcode> storedBarcodes) {
		// No download has stored an instance, so there is nowhere to send the hook and the save
		// counts as failed.
		if (surveyInstance == null) {
			return false;
		}

		boolean success = true;
		HashMap<String, Object> hookParams = new HashMap<String, Object>();
		hookParams.put("clicker_barcodes", storedBarcodes);
		hookParams.put("survey_instance", surveyInstance);
		surveyInstance.reactorSection.getReactorController().getHookManager()
				.throwHook("compassStoreClickerDataToSQLite", hookParams);
		// Same convention as the delete hook: only an empty string means the store succeeded; null
		// or any message is a failure.
		String returnValue = (String) hookParams.get("return_value");
		if ("".equals(returnValue)) {
			success = true;
		} else {
			success = false;
		}
		return success;
	}

}
