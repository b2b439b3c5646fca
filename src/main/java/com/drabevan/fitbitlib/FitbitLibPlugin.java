/*
 * Connects the survey runtime to the Fitbit Web API through named hooks. A survey action starts an
 * OAuth implicit-grant login, and the redirect handled by the appOpenURL hook carries the token,
 * which is kept in FitbitStore together with its grant time and lifetime. Data requests run on
 * AsyncTask background threads, and their JSON bodies or error messages are filed in the store
 * under an identifier and the survey id current when the request was queued. When answers are
 * collected, stored responses and errors become answer packets, and a survey function reports
 * whether the token is still usable. initPlugin must run before any hook, since it supplies the
 * store and controller.
 */
package com.drabevan.fitbitlib;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.AnswerList;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.dorvovik.survey.SurveyInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitbitLibPlugin extends Re4ctorPlugin {

	private static final String FITBIT_HOOK_COMPASS_SURVEY_STARTED = "compassSurveyStarted";
	private static final String FITBIT_HOOK_COMPASS_SURVEY_FINISHED = "compassSurveyFinished";
	private static final String FITBIT_HOOK_COMPASS_GET_RESPONDENT_SAMPLE = "compassGetRespondentSample";
	private static final String FITBIT_HOOK_COMPASS_GET_SURVEY_ANSWER_PACKET = "compassGetSurveyAnswerPacket";
	private static final String FITBIT_HOOK_COMPASS_RESOLVE_FUNCTION = "compassResolveFunction";
	private static final String FITBIT_HOOK_APP_OPEN_URL = "appOpenURL";
	private static final String FITBIT_HOOK_COMPASS_RUN_CONDITION_ACTION = "compassRunConditionAction";
	private static final String FITBIT_HOOK_COMPASS_RESET_APPLICATION = "compassResetApplication";
	private static final String TAG = "FitbitLibPlugin";

	/**
	 * Obtained in initPlugin and set to null by destroyPlugin; every hook handler and background
	 * request dereferences it.
	 */
	private FitbitStore fitbitStore;
	private ReactorController reactorController;
	private boolean authenticating = false;
	/**
	 * Set by the survey-started hook and cleared by the survey-finished hook. Data requests
	 * capture its value when queued, so their results are filed under the survey that issued them.
	 */
	private String currentSurveyId = null;
	private Re4ctorApplication reactorApplication;
	private String urlScheme;
	private String clientId;

	public FitbitLibPlugin(String urlScheme, String clientId) {
		this.urlScheme = urlScheme;
		this.clientId = clientId;
	}

	/**
	 * Hooks are tested one after another with independent ifs; an unknown hook name passes through
	 * with no effect.
	 */
	@Override
	public void handleHook(String hook, Map<String, Object> parameters) {

		if (hook.equals(FITBIT_HOOK_APP_OPEN_URL)) {

			Uri uri = (Uri) parameters.get("uri");
			// Only redirects that have a path and whose scheme matches the configured urlScheme
			// are treated as login responses.
			if (uri.getPath() != null && uri.getScheme().equals(urlScheme)) {
				// The token arrives in the URL fragment, so a "?" prefix lets query parsing read
				// it. Example: the fragment "access_token=abc&expires_in=3600" becomes
				// "?access_token=abc&expires_in=3600".
				Uri uriFragment = Uri.parse("?" + uri.getFragment());

				String accessToken = uriFragment.getQueryParameter("access_token");
				String expiresIn = uriFragment.getQueryParameter("expires_in");
				String errorValue = uriFragment.getQueryParameter("error");
				String errorDescription = uriFragment.getQueryParameter("error_description");

				// A redirect without a token still passes its null token and lifetime to the store
				// and refreshes the grant time.
				fitbitStore.addAttribute("access_token", accessToken);
				fitbitStore.addAttribute("expires_in", expiresIn);

				long accessTokenGranted = System.currentTimeMillis();
				fitbitStore.addAttribute("access_token_granted", String.valueOf(accessTokenGranted));

				if (errorValue != null) {
					fitbitStore.addAttribute("auth_error_value", errorValue);
				}

				if (errorDescription != null) {
					fitbitStore.addAttribute("auth_error_description", errorDescription);
				}
			}

		}

		if (hook.equals(FITBIT_HOOK_COMPASS_RUN_CONDITION_ACTION)) {

			String action = (String) parameters.get("action");

			if (SurveyExpressionEvaluator.isFunction(action, "getfitbitdata")) {
				String params1 = Script.getFirstParameter(action);
				String params2 = Script.getSecondParameter(action);
				// The second action argument is run through the current section's getCompiledText
				// to produce the request URL. The first argument is the identifier the response is
				// stored under.
				String url = reactorController.getCurrentSection().getCompiledText(params2).toString();
				getFitbitData(params1, url);
			}

			if (SurveyExpressionEvaluator.isFunction(action, "fitbitlogin")) {
				String link = Script.getFirstParameter(action);
				fitbitLogin(link);
			}

		}

		if (hook.equals(FITBIT_HOOK_COMPASS_RESOLVE_FUNCTION)) {
			String function = (String) parameters.get("function");

			if (SurveyExpressionEvaluator.isFunction(function, "isaccesstokenvalid")) {
				boolean valuable = false;
				String accessTokenGranted = fitbitStore.getAttribute("access_token_granted");
				String expiresIn = fitbitStore.getAttribute("expires_in");
				// A missing validity attribute parses as false, so the token counts as invalid
				// until a validation request has stored true.
				boolean isAccessTokenValid = Boolean.parseBoolean(fitbitStore.getAttribute("access_token_is_valid"));

				if (accessTokenGranted != null && expiresIn != null
						&& accessTokenGranted.length() > 0
						&& expiresIn.length() > 0) {
					long expiredTimeInMillis = System.currentTimeMillis();
					// The grant time is in milliseconds; expires_in and the margin are seconds.
					long expiryMargin = 3600;
					// Example: with expires_in 2592000, the token is reported valid until 2588400
					// seconds after the grant, one hour before its real expiry.
					long accessTimeInMillis = Long.parseLong(accessTokenGranted) + (Long.parseLong(expiresIn) - expiryMargin) * 1000;
					if (expiredTimeInMillis < accessTimeInMillis && isAccessTokenValid) {
						valuable = true;
					}
				}
				SurveyInstance si = (SurveyInstance) parameters.get("survey_instance");
				String value;
				if (valuable) {
					value = "1";
				} else {
					value = "0";
				}
				// The result goes back to the caller through the parameters map as the operand "1"
				// or "0".
				parameters.put("value", si.expressionEvaluator.new OperandValue(value));
			}
		}

		if (hook.equals(FITBIT_HOOK_COMPASS_GET_SURVEY_ANSWER_PACKET)) {
			SurveyInstance surveyInstance = (SurveyInstance) parameters.get("survey_instance");
			AnswerList answerList = (AnswerList) parameters.get("answers");

			if (surveyInstance != null) {
				CompassSurveyObject compassSurveyObject = surveyInstance.getSurveyObject();
				String surveyId = compassSurveyObject.getSurveyId();
				String answerSectionId = compassSurveyObject.getAnswerSectionId();
				if (answerList != null) {
					if (fitbitStore.getFitbitResponseData(surveyId) != null) {
						// Each top-level key of the stored response becomes an answer header, and
						// its value is fetched from the store by that key.
						Iterator<String> iterator = fitbitStore.getFitbitResponseData(surveyId).keys();
						while (iterator.hasNext()) {
							String header = iterator.next();
							AnswerPacket answerPacket = new AnswerPacket(answerSectionId, header,
									fitbitStore.getFitbitResponse(header, surveyId));
							answerList.setAnswerPacket(answerPacket);
						}
					}

					// The survey's errors are sent as one packet with the fixed header
					// "Fitbit_Errors", holding the JSON text of the error list.
					JSONObject errors = fitbitStore.getFitbitErrors(surveyId);
					if (errors != null && errors.length() != 0) {
						AnswerPacket answerPacket = new AnswerPacket(answerSectionId, "Fitbit_Errors",
								errors.toString());
						answerList.setAnswerPacket(answerPacket);
					}
				}
			}
		}

		if (hook.equals(FITBIT_HOOK_COMPASS_SURVEY_STARTED)) {
			currentSurveyId = (String) parameters.get("survey_id");
			// The survey id is set first so the validation request and the cleared store data
			// refer to the new survey. Validation runs asynchronously and can finish after the
			// clear.
			performAccessTokenValidationRequest();
			fitbitStore.clearSurveyData(currentSurveyId);
		}

		if (hook.equals(FITBIT_HOOK_COMPASS_SURVEY_FINISHED)) {
			currentSurveyId = null;
		}

		if (hook.equals(FITBIT_HOOK_COMPASS_RESET_APPLICATION)) {
			fitbitStore.resetStoreFile();
		}

	}

	@Override
	public void initPlugin(Re4ctorApplication reactorApplication) {
		this.fitbitStore = FitbitStore.getInstance();
		this.reactorApplication = reactorApplication;
		this.reactorController = reactorApplication.getController();
		currentSurveyId = null;
		authenticating = false;
		// Validation is also requested at start-up, with no survey id, so the stored validity flag
		// reflects the current token before any survey runs.
		performAccessTokenValidationRequest();
	}

	@Override
	public void destroyPlugin() {
		super.destroyPlugin();
		if (fitbitStore != null) {
			fitbitStore = null;
		}
	}

	private void fitbitLogin(String url) {
		// A null or empty link falls back to Fitbit's authorize URL built from clientId and
		// urlScheme. That URL asks for a token lasting 2592000 seconds, with the redirect
		// "<scheme>://response" URL-encoded.
		if (url == null || url.equals("")) {
			url = "https://www.fitbit.com/oauth2/authorize?response_type=token&client_id=" + clientId + "&redirect_uri="
					+ urlScheme
					+ "%3A%2F%2Fresponse" + "&scope=activity%20nutrition%20heartrate%20location%20nutrition%20profile%20settings%20sleep%20social%20weight"
					+ "&expires_in=2592000";
		}
		authenticating = true;
		// The login page is opened by invoking the current section's __gotolink target with the
		// URL.
		reactorController.getCurrentSection().invokeTarget("__gotolink(" + url + ")");
	}

	private void getFitbitData(String identifier, String url) {
		// Arguments go in the order url, identifier, survey id, and doInBackground forwards them
		// to downloadUrl unchanged.
		new ApiRequestTask().execute(new String[] { url, identifier, currentSurveyId });
	}

	private class ApiRequestTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// An IOException escaping downloadUrl, which can only come from closing the
				// stream, is recorded as an error for the identifier and survey. The returned
				// strings go only to onPostExecute.
				return downloadUrl(params[0], params[1], params[2]);
			} catch (IOException e) {
				createErrorJson(params[1], params[2], "Could not complete the request.");
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	private String downloadUrl(String targetUrl, String identifier, String currentSurveyId) throws IOException {

		InputStream inputStream = null;
		String response = null;

		try {
			String accessToken = fitbitStore.getAttribute("access_token");
			URL url = new URL(targetUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(15000 /* milliseconds */);
			connection.setConnectTimeout(15000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			// Build request with authorization token into header
			connection.setRequestProperty("Authorization", "Bearer " + accessToken);
			// Start the query
			connection.connect();
			// Fetch status code and check for access token
			int responseCode = connection.getResponseCode();

			// For the validation request, a 401 marks the token invalid and any other status marks
			// it valid; validateAccessToken can still override this after parsing the body.
			if (identifier.equals("access_token_validation")) {
				if (responseCode == 401) {
					fitbitStore.storeAccessTokenValidation(false);
				} else {
					fitbitStore.storeAccessTokenValidation(true);
				}
			}

			// A 429 stops processing before the body is read, leaving an error message in place of
			// data.
			if (responseCode == 429) {
				createErrorJson(identifier, currentSurveyId, "Hourly API rate limit reached.");
				return "";
			}

			// Error statuses are read from the error stream so their JSON body, with its errors
			// array, can still be parsed and stored.
			if (responseCode >= 400) {
				inputStream = connection.getErrorStream();
			} else {
				inputStream = connection.getInputStream();
			}

			response = readResponse(inputStream);
			try {
				JSONObject json = new JSONObject(response);
				if (identifier.equals("access_token_validation")) {
					validateAccessToken(json);
				} else {
					// A body with an "errors" array is filed as errors for the identifier; any
					// other JSON object is filed as the response.
					if (json.has("errors")) {
						JSONArray errors = json.getJSONArray("errors");
						fitbitStore.storeFitbitError(errors, identifier, currentSurveyId);
					} else {
						fitbitStore.storeFitbitResponse(json, identifier, currentSurveyId);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Could not create response json.");
			}
		} catch (SocketTimeoutException e) {
			createErrorJson(identifier, currentSurveyId, "The request did timeout.");
			return null;
		} catch (Exception e) {
			createErrorJson(identifier, currentSurveyId, "The request did not succeed.");
			return null;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return response;
	}

	/**
	 * Wraps the message in the same shape as an API error list, [{"message": ...}], so stored
	 * errors look alike whatever their source.
	 */
	private void createErrorJson(String identifier, String currentSurveyId, String message) {
		try {
			JSONArray errors = new JSONArray();
			JSONObject error = new JSONObject();
			error.put("message", message);
			errors.put(error);
			fitbitStore.storeFitbitError(errors, identifier, currentSurveyId);
		} catch (JSONException jsone) {
			Log.e(TAG, "Could not store rate limit error.");
		} catch (Exception e) {
			Log.e(TAG, "Could not store error.");
		}
	}

	private String readResponse(InputStream is) throws IOException {
		// Lines are joined without their line breaks, which JSON parsing does not need.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder buffer = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			buffer.append(line);
		}
		return buffer.toString();
	}

	private void performAccessTokenValidationRequest() {
		// The profile endpoint serves only to learn whether the token is accepted; downloadUrl
		// hands its body to validateAccessToken instead of storing it.
		new ApiRequestTask().execute(new String[] { "https://api.fitbit.com/1/user/-/profile.json",
				"access_token_validation", currentSurveyId });
	}

	private void validateAccessToken(JSONObject json) {
		// Only the first error is inspected, and only invalid_token or expired_token set the flag
		// to false. Other error types keep the value set from the status code.
		if (json.has("errors")) {
			try {
				JSONObject errorObject = json.getJSONArray("errors").getJSONObject(0);
				if (errorObject.getString("errorType") != null) {
					String errorType = errorObject.optString("errorType");
					if (errorType.equals("invalid_token") || errorType.equals("expired_token")) {
						fitbitStore.storeAccessTokenValidation(false);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Could not validate access token.");
			}
		} else {
			// An error-free body marks the token valid.
			fitbitStore.storeAccessTokenValidation(true);
		}
	}

}
