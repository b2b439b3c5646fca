package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the respondent's sample data (the user_data JSON given at login) in a file of the LC
 * folder and answers look-ups by key, directly and through the "compassGetRespondentSample" hook.
 */
public class RespondentSamples extends Re4ctorPlugin {

	public static final String RESPONDENT_SAMPLES_FILE_NAME = "respondent_samples.json";

	private ReactorController reactorController;
	private File folder;
	private JSONObject respondentData = new JSONObject();

	public RespondentSamples(ReactorController c, File folder) {
		this.reactorController = c;
		this.folder = folder;
		loadRespondentData();
	}

	private File getRespondentSamplesFile() {
		return new File(folder, RESPONDENT_SAMPLES_FILE_NAME);
	}

	private void loadRespondentData() {
		try {
			byte[] buf = new byte[50000];
			int size;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(getRespondentSamplesFile());
			while ((size = fis.read(buf)) != -1) {
				bos.write(buf, 0, size);
			}
			respondentData = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
			fis.close();
		} catch (Exception e) {
			respondentData = new JSONObject();
		}
	}

	/**
	 * Replaces the stored samples, writes them to the file and tells listeners they arrived.
	 */
	public void saveRespondentData(JSONObject data) {
		respondentData = data;
		try {
			byte[] content = data.toString().getBytes("UTF-8");
			FileOutputStream fos = new FileOutputStream(getRespondentSamplesFile());
			fos.write(content);
			fos.close();
		} catch (Exception e) {
			Console.println("Could not save respondent samples", e);
		}
		reactorController.getHookManager().throwHook("compassRespondentSamplesArrived", new HashMap<String, Object>());
	}

	/**
	 * A sample value as text (arrays and objects as JSON text); null when the key is absent.
	 */
	public String getRespondentData(String key) {
		return respondentData.optString(key, null);
	}

	/**
	 * When the samples were last saved, in milliseconds since the epoch as text; null when none are
	 * stored.
	 */
	public String getRespondentSamplesLastUpdatedTimeStamp() {
		File file = getRespondentSamplesFile();
		if (!file.exists())
			return null;
		return String.valueOf(file.lastModified());
	}

	@Override
	public void handleHook(String hookName, Map<String, Object> data) {
		if (hookName.equals("compassGetRespondentSample")) {
			String value = getRespondentData((String) data.get("alias"));
			if (value != null) {
				data.put("result", value);
			}
		}
		if (hookName.equals("compassResetApplication")) {
			respondentData = new JSONObject();
			getRespondentSamplesFile().delete();
		}
	}
}
