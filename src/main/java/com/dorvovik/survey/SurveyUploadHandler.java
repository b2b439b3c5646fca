/*
 * Uploads saved survey answer files to the server in segments sent as binary packets, tracking
 * per-answer sent and confirmed byte counts inside a single shared "current" UploadInfo.
 * uploadSavedSurveys gathers answer files from the store, queues those not already pending and
 * calls continueUpload, which sends one segment per loop pass until the in-flight byte budget is
 * used. Each receipt packet advances an answer's confirmed count, deletes finished files, fires
 * hooks, and then either refills the pipeline or, once every answer has a result, invokes the end
 * target. Connection hooks rewind unconfirmed bytes and resume sending, and an optional timer
 * invokes a timeout target when receipts stop arriving. Most methods that read or change the
 * upload map are synchronized on the handler, and the timer task takes the same lock.
 */
package com.dorvovik.survey;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.UploadInfo.SurveyUploadInfo;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyUploadHandler extends Re4ctorPlugin {

	/**
	 * The only key ever put into the upload map, so at most one upload is tracked at a time.
	 */
	public static String CURRENT = "current";
	/**
	 * Default segment bounds in bytes, used when the current section's style does not set
	 * compass-upload-segment-min-size or max-size.
	 */
	public static int SEGMENT_MIN_SIZE = 500000;
	public static int SEGMENT_MAX_SIZE = 4000000;
	/**
	 * Defaults for the in-flight budget and the per-answer unconfirmed budget, both counted in
	 * segments.
	 */
	public static int MAX_SEGMENTS_IN_FLIGHT = 8;
	public static int MAX_SEGMENTS_PER_ANSWER = 4;

	public ReactorController reactorController;

	private ProgressDialog uploadDialog;

	private UploadTimerTask timerTask;
	private Timer timeoutTimer = null;

	/**
	 * Runs once after the timeout delay, but acts only if the upload it was built for is still the
	 * current one, so a task left over from a finished or replaced upload does nothing.
	 */
	public class UploadTimerTask extends TimerTask implements Runnable {

		private UploadInfo currentUpload;

		UploadTimerTask(UploadInfo currentUpload) {
			this.currentUpload = currentUpload;
		}

		@Override
		public void run() {

			synchronized (SurveyUploadHandler.this) {
				if (currentUpload == uploadInfo.get(CURRENT)) {
					String target = currentUpload.getTimeoutTarget();

					reactorController.getCurrentSection().invokeTarget(target);

					// Swaps in the "__null" placeholders, so a receipt that later completes this
					// upload no longer invokes the original end target.
					setUploadEndAndFailTarget(null, null);
					timeoutTimer = null;
				}
			}
		}
	}

	/**
	 * JSON keys read from a compassAnswerPartReceipt packet.
	 */
	public static String RECEIPT_UPLOAD_ID = "upload_id";
	public static String RECEIPT_ANSWER_ID = "answer_id";
	public static String RECEIPT_OFFSET = "offset";
	public static String RECEIPT_SEGMENT_SIZE = "segment_size";
	public static String RECEIPT_PROGRESS = "progress";
	public static String RECEIPT_RESPONSE = "response";

	private Map<String, UploadInfo> uploadInfo = new HashMap<String, UploadInfo>();

	/**
	 * Returns every file under the chosen survey folders as one flat array, which is never null
	 * but may be empty. A null or empty id lists all folders. Folders whose listFiles returns null
	 * are skipped. Example: folders holding 2 and 3 files give a 5-element array with the first
	 * folder's files first.
	 */
	private File[] getStoredSurveys(String surveysId) {

		File[] surveyObjectList;

		if (surveysId == null || surveysId.length() == 0) {
			surveyObjectList = SurveyFileStore.listSurveyObjectFolders();
		} else {
			surveyObjectList = new File[] { SurveyFileStore
					.getSurveyStoreFolder(surveysId) };
		}

		File[] result = new File[0];

		if (surveyObjectList != null) {
			for (int i = 0; i < surveyObjectList.length; i++) {
				File[] answers = surveyObjectList[i].listFiles();
				if (answers != null) {

					int origlen = result.length;
					File[] merged = new File[result.length + answers.length];

					System.arraycopy(result, 0, merged, 0, result.length);

					for (int y = 0; y < answers.length; y++) {
						merged[origlen + y] = answers[y];
					}

					result = merged;
				}
			}
		}

		return result;
	}

	/**
	 * True when any survey folder holds at least one file.
	 */
	public boolean hasSavedSurveysToUpload() {
		File[] storedSurveys = getStoredSurveys(null);
		return storedSurveys.length != 0;
	}

	public synchronized void uploadSavedSurveys(String surveysId,
			ReactorSection currentSection, String endTarget,
			String failTarget, String timeout, String timeoutTarget) {

		File[] storedSurveys = getStoredSurveys(surveysId);
		UploadInfo current = uploadInfo.get(CURRENT);
		int surveysLength = storedSurveys.length;
		Console.println("Fetched array with surveys:" + surveysLength);

		// With nothing stored, the end target runs at once and no upload is created.
		if (storedSurveys.length == 0) {
			currentSection.invokeTarget(endTarget);
			Console.println("There are no saved surveys to upload.");
			return;
		}

		// An existing current upload is reused, so its id stays stable across calls. A new id is
		// the current time in milliseconds.
		if (current == null) {
			current = new UploadInfo();
			current.setUploadId(String.valueOf(new Date().getTime()));
			uploadInfo.put(CURRENT, current);
		}

		current.setEndTarget(endTarget);
		current.setFailTarget(failTarget != null ? failTarget : endTarget);

		Set<File> alreadyQueued = new HashSet<File>();
		List<SurveyUploadInfo> replacementAnswers = new ArrayList<SurveyUploadInfo>();

		List<SurveyUploadInfo> currentAnswers = current.getSurveyAnswers();

		// Answers with a result have finished, either done or failed, and are dropped. Unfinished
		// ones stay, and their files are remembered so they are not queued a second time. The
		// removal happens in a separate loop so the list is not changed while it is being
		// iterated.
		for (SurveyUploadInfo answer : currentAnswers) {

			if (answer.getResult() != null) {
				replacementAnswers.add(answer);
			} else {
				alreadyQueued.add(answer.getFile());
			}
		}

		for (SurveyUploadInfo answer : replacementAnswers) {
			currentAnswers.remove(answer);
		}

		for (File surveyObject : storedSurveys) {

			if (alreadyQueued.contains(surveyObject)) {
				continue;
			}

			SurveyUploadInfo suinfo = new SurveyUploadInfo();

			suinfo.setFile(surveyObject);
			// The stream sent to the server has a 6-byte header where the stored file has 4, so
			// its size is 2 more than the file. Example: a 1000-byte file is sent as 1002 bytes.
			suinfo.setSize(surveyObject.length() + 2);
			suinfo.setSent(0);
			suinfo.setConfirmed(0);

			current.addSurveyAnswer(suinfo);
		}

		continueUpload(reactorController);

		// A timer is armed only when both the timeout and its target are non-empty. A non-numeric
		// timeout throws before anything is set, so no timer runs. The value is a delay in
		// milliseconds.
		if (timeout != null && timeoutTarget != null && timeout.length() > 0
				&& timeoutTarget.length() > 0) {
			try {
				long value = Long.valueOf(timeout);

				current.setTimeout(value);
				current.setTimeoutTarget(timeoutTarget);

				// Cancels any earlier timer so that only one timeout is pending.
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer = null;
				}

				timeoutTimer = new Timer();
				timerTask = new UploadTimerTask(current);
				timeoutTimer.schedule(timerTask, value);

			} catch (NumberFormatException nfe) {
			}
		}
	}

	/**
	 * The segment size is one twelfth of the upload's total size, clamped to the style's min and
	 * max. Example with the defaults: a total of 12,000,000 gives 1,000,000. A total of 3,000,000
	 * gives 250,000, which is raised to 500,000. This must only be called while a current upload
	 * exists.
	 */
	private long currentSegmentSize() {

		int segmentMinSize = reactorController.getCurrentSection()
				.getStyleInteger("compass-upload-segment-min-size", null,
						SEGMENT_MIN_SIZE);

		int segmentMaxSize = reactorController.getCurrentSection()
				.getStyleInteger("compass-upload-segment-max-size", null,
						SEGMENT_MAX_SIZE);

		long totalSize = uploadInfo.get(CURRENT).totalSize();

		long segmentSize = totalSize / 12;

		if (segmentSize < segmentMinSize) {
			segmentSize = segmentMinSize;
		}

		if (segmentSize > segmentMaxSize) {
			segmentSize = segmentMaxSize;
		}

		return segmentSize;
	}

	private synchronized void continueUpload(ReactorController controller) {
		UploadInfo current = uploadInfo.get(CURRENT);

		if (current == null) {
			return;
		}

		List<SurveyUploadInfo> currentAnswers = current.getSurveyAnswers();

		if (currentAnswers.size() == 0) {
			return;
		}

		long segmentSize = currentSegmentSize();

		long maxInFlight = reactorController.getCurrentSection()
				.getStyleInteger("compass-upload-max-segments-in-flight", null,
						MAX_SEGMENTS_IN_FLIGHT);

		long segmentsPerAnswer = reactorController.getCurrentSection()
				.getStyleInteger("max-segments-per-answer", null,
						MAX_SEGMENTS_PER_ANSWER);

		// Both budgets are converted from segment counts into bytes.
		long maxFlight = maxInFlight * segmentSize;

		long maxUnConfirmedPerAnswer = segmentsPerAnswer * segmentSize;

		// Each pass sends at most one segment, to the first eligible answer, then checks the
		// budget again. Sending stops once in-flight bytes come within one segment of the limit.
		// With the default of 8, that is 7 segments.
		while (current.inFlight() < (maxFlight - (segmentSize))) {
			long inFlight = 0;

			for (SurveyUploadInfo answer : currentAnswers) {

				long sent = answer.getSent();
				long confirmed = answer.getConfirmed();

				long size = answer.getSize();

				if (sent == size) {
					continue;
				}

				if (answer.getResult() != null) {
					continue;
				}

				// An answer whose sent-but-unconfirmed bytes exceed its budget is skipped until
				// receipts catch up.
				if ((sent - confirmed) > maxUnConfirmedPerAnswer) {
					continue;
				}

				long segmentRest = size - sent;

				// The last segment of an answer may be shorter than segmentSize.
				long useSize = segmentSize < segmentRest ? segmentSize
						: segmentRest;

				int sizeChunk = (int) useSize;

				try {
					byte[] sendChunk = new byte[sizeChunk];
					if (sent != 0) {

						// The sent stream carries a 6 byte header where the
						// stored file has 4, so stream offsets are 2 ahead
						RandomAccessFile raf = new RandomAccessFile(
								answer.getFile(), "r");

						raf.seek(sent - 2);

						raf.readFully(sendChunk);

						raf.close();

					} else {
						// First segment: replace the stored header with one
						// holding the magic value and the payload length
						ByteArrayOutputStream baos = new ByteArrayOutputStream(
								6);
						DataOutputStream dos = new DataOutputStream(baos);

						// The new header is a 2-byte short plus a 4-byte int, making 6 bytes. The
						// int holds the payload length. Example: size 1002 gives 996, which is the
						// file length minus its 4-byte header.
						dos.writeShort(37);
						dos.writeInt((int) (size - 6));

						byte[] headerData = baos.toByteArray();

						System.arraycopy(headerData, 0, sendChunk, 0, 6);

						RandomAccessFile raf = new RandomAccessFile(
								answer.getFile(), "r");

						raf.seek(4);

						raf.readFully(sendChunk, 6, (int) (useSize - 6));

						raf.close();
					}

					ByteArrayOutputStream data2 = new ByteArrayOutputStream();

					DataOutputStream dout = new DataOutputStream(data2);

					// Packet layout: upload id, answer id, total stream size, stream offset,
					// segment length, then the segment bytes.
					dout.writeUTF(current.getUploadId());

					dout.writeUTF(answer.getAnswerId());

					dout.writeLong(size);
					dout.writeLong(sent);
					dout.writeLong(useSize);
					dout.write(sendChunk, 0, sendChunk.length);

					dout.flush();

					byte[] byteData = data2.toByteArray();

					controller.sendPacket(new BinaryPacket(
							"compassAnswerPart", byteData));

					// sent advances only after the packet is handed to the controller. An I/O
					// failure leaves it unchanged and moves on to the next answer in the same
					// pass.
					answer.setSent(sent + useSize);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					continue;
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}

				inFlight += useSize;

				// We just want to send something, one part at a time

				break;
			}

			// The local inFlight only records whether this pass sent anything. When no answer is
			// eligible, the outer loop ends.
			if (inFlight == 0) {
				// If we in any pass don't send anything, we should quit to
				// avoid infinite loop
				break;
			}
		}
	}

	/**
	 * Only compassAnswerPartReceipt packets are handled. Other binary types are ignored.
	 */
	public void binaryPacketArrived(BinaryPacket bp) {

		if ("compassAnswerPartReceipt".equals(bp.getBinaryType())) {
			Console.println("binary packet");
			compassAnswerPartReceipt(bp);
		}
	}

	private synchronized void compassAnswerPartReceipt(BinaryPacket bp) {
		try {

			JSONObject data = new JSONObject(new String(bp.getBinaryData()));

			String uploadId = data.getString(RECEIPT_UPLOAD_ID);
			String answerId = data.getString(RECEIPT_ANSWER_ID);
			String response = data.getString(RECEIPT_RESPONSE);

			UploadInfo myupload = uploadInfo.get(CURRENT);

			if (myupload == null) {
				return;
			}

			// Receipts for a cancelled or earlier upload carry a different id and are dropped.
			if (!myupload.getUploadId().equals(uploadId)) {
				Console.println("Upload ID " + uploadId
						+ "did not match the current upload "
						+ myupload.getUploadId() + ", discarding receipt.");

				return;
			}

			List<SurveyUploadInfo> currentAnswers = myupload.getSurveyAnswers();

			if (currentAnswers.size() == 0) {
				return;
			}

			// Becomes false if any answer still lacks a result after this receipt is applied.
			boolean ready = true;

			for (SurveyUploadInfo answer : currentAnswers) {

				if (answer.getAnswerId().equals(answerId)) {
					File file = answer.getFile();

					long offset = data.getLong(RECEIPT_OFFSET);
					long sent = data.getLong(RECEIPT_SEGMENT_SIZE);

					long fileSize = answer.getSize();

					if (answer.getResult() != null) {
						// already done
						continue;
					}

					long confirmed = answer.getConfirmed();

					// A receipt starting past the confirmed count leaves it unchanged, and so does
					// one ending at or below it. Example: with 500000 confirmed, offset 500000 and
					// size 500000 raise it to 1000000, while a repeat of offset 0 and size 500000
					// is ignored.
					if (offset > confirmed) {

					} else if ((offset + sent) > confirmed) {

						confirmed = offset + sent;

						answer.setConfirmed(confirmed);

						String surveyId = answer.getSurveyId();

						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("receipt", data);
						params.put("survey_id", surveyId);
						params.put("progress", uploadProgress(answer.getSurveyId()));

						reactorController.getHookManager().throwHook(
								"compassAnswerUploadReceipt", params);

						// An answer is finished only once the confirmed count reaches its stream
						// size. The file is then deleted, along with its folder if that folder is
						// left empty.
						if ("OK".equals(response)) {
							if (confirmed >= fileSize) {
								Console.println("Finished uploading survey answer "
										+ file.getName());
								answer.setResult(response);

								if (file.delete()) {
									Console.println("Saved survey file deleted!");
								} else {
									Console.println("Error deleting file");
								}
								file.getParentFile().delete();

								HashMap<String, Object> finishData = new HashMap<String, Object>();
								reactorController
										.getHookManager()
										.throwHook("compassAnswerUploadCompleted",
												finishData);
								
							}
						} else {
							Console.println("Uploading of answer "
									+ file.getName() + " failed, response: "
									+ response);

							// InvalidPart rewinds sent and confirmed to the server's reported
							// progress, so continueUpload resends from there. Any other response
							// fails the answer and redirects the final invocation to the fail
							// target.
							if ("InvalidPart".equals(response)) {
								sent = data.getLong(RECEIPT_PROGRESS);
								answer.setSent(sent);
								answer.setConfirmed(sent);

							} else {
								answer.setResult(response);
								myupload.setEndTarget(myupload.getFailTarget());
							}

						}
					}

				}

				if (answer.getResult() == null) {
					ready = false;
				}
			}

			if (uploadDialog != null) {
				uploadDialog.setProgress(uploadPercentage());
			}

			if (ready) {
				// The whole upload has finished, so the pending timeout is cancelled.
				if (timeoutTimer != null) {

					timeoutTimer.cancel();
					timerTask = null;
					timeoutTimer = null;
				}

				Console.println("Survey answer upload done!");
				String endTarget = myupload.getEndTarget();
				
				// Removed before the target is invoked, so a new upload started from that target
				// gets its own upload info.
				uploadInfo.remove(CURRENT);

				reactorController.getCurrentSection().invokeTarget(endTarget);

				if (uploadDialog != null) {

					uploadDialog.dismiss();
					uploadDialog = null;
				}
			} else {
				// Otherwise the pipeline is refilled and the timeout restarts from this receipt,
				// so it measures the gap between receipts rather than the whole upload.
				continueUpload(reactorController);

				if (timeoutTimer != null) {
					if (timerTask != null) {
						timerTask.cancel();
						timerTask = null;

						long timeout = myupload.getTimeout();

						timerTask = new UploadTimerTask(myupload);
						timeoutTimer.schedule(timerTask, timeout);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the fraction of all stream bytes confirmed, or 0 when there is no upload.
	 */
	synchronized double uploadProgress() {

		UploadInfo myinfo = uploadInfo.get(CURRENT);

		if (myinfo == null) {
			return 0;
		}

		long totalSize = myinfo.totalSize();
		return (double) myinfo.totalConfirmed() / totalSize;
	}

	/**
	 * Truncates to a whole percent. Example: 0.537 gives 53, matching the dialog maximum of 100.
	 */
	int uploadPercentage() {
		double prog = uploadProgress();
		return (int) (prog * 100);
	}

	/**
	 * The textBox must be non-null here, because its title is read when the dialog is built.
	 */
	public void showUploadDialog(final TextBox textBox,
			final ReactorSection section, final UserInterface ui) {
		doUploadDialog(true, textBox, section, ui);
	}

	/**
	 * Null targets are stored as the "__null" placeholder. Without a current upload this does
	 * nothing.
	 */
	public synchronized void setUploadEndAndFailTarget(String endTarget,
			String failTarget) {

		UploadInfo myinfo = uploadInfo.get(CURRENT);

		if (myinfo == null) {
			return;
		}

		if (failTarget == null) {
			failTarget = "__null";
		}

		if (endTarget == null) {
			endTarget = "__null";
		}

		myinfo.setEndTarget(endTarget);
		myinfo.setFailTarget(failTarget);
	}

	/**
	 * Returns confirmed bytes over total bytes, summed across the answers whose survey id matches.
	 * It returns 1 when no answers match, and 0 when there is no upload or no answers. Example:
	 * answers of 1000 and 3000 bytes with 1000 bytes confirmed in total give 0.25.
	 */
	public synchronized float uploadProgress(String surveyId) {

		UploadInfo myinfo = uploadInfo.get(CURRENT);

		if (myinfo == null) {
			return 0;
		}

		ArrayList<SurveyUploadInfo> selected = new ArrayList<SurveyUploadInfo>();

		List<SurveyUploadInfo> currentAnswers = myinfo.getSurveyAnswers();

		if (currentAnswers.size() == 0) {
			return 0f;
		}

		selected.addAll(currentAnswers);

		long totalSize = 0;
		long totalProgress = 0;

		for (SurveyUploadInfo upload : selected) {

			if (upload.getSurveyId().equals(surveyId)) {

				long answerSize = upload.getSize();
				long answerProgress = upload.getConfirmed();

				totalSize += answerSize;
				totalProgress += answerProgress;
			}
		}

		if (totalSize == 0) {
			return 1;
		}

		return (float) (((double) totalProgress) / ((double) totalSize));
	}

	/**
	 * Bytes that were sent but not confirmed are treated as lost, so unfinished answers are
	 * rewound to their confirmed count and resent later.
	 */
	private synchronized void resetSentAndUnconfirmed() {
		UploadInfo myinfo = uploadInfo.get(CURRENT);
		if (myinfo == null) {
			return;
		}
		List<SurveyUploadInfo> currentAnswers = myinfo.getSurveyAnswers();

		if (currentAnswers.size() == 0) {
			return;
		}

		for (SurveyUploadInfo answer : currentAnswers) {
			long confirmed = answer.getConfirmed();

			if (answer.getResult() != null) {
				continue;
			}

			answer.setSent(confirmed);
		}
	}

	/**
	 * connectStart rewinds unconfirmed bytes. connectSuccess resumes the current upload, or starts
	 * a fresh one over all stored surveys with no targets.
	 */
	@Override
	public void handleHook(String hook, Map<String, Object> data) {
		if ("connectStart".equals(hook)) {
			resetSentAndUnconfirmed();
		}
		if ("connectSuccess".equals(hook)) {

			if (uploadInfo.get(CURRENT) != null) {
				continueUpload(reactorController);
			} else {
				uploadSavedSurveys(null, reactorController.getCurrentSection(),
						null, null, null, null);
			}

		}
	}

	/**
	 * Drops the current upload. Later receipts then find no upload and are ignored, and the
	 * cancelled timer cannot fire.
	 */
	private synchronized void cancelCurrentUpload() {

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		uploadInfo.remove(CURRENT);
	}

	/**
	 * "unload" dismisses the dialog but still returns false. "lc_cancel_upload" cancels the upload
	 * and reports the macro as handled.
	 */
	@Override
	public boolean invokeTarget(ReactorSection rs, UserInterface ui, String macro) {
		if (Script.isMacro(macro, "unload")) {
			doUploadDialog(false, null, rs, null);
		}

		if (Script.isMacro(macro, "lc_cancel_upload")) {
			cancelCurrentUpload();
			return true;
		}

		return false;
	}

	public void doUploadDialog(final boolean show, final TextBox textBox,
			final ReactorSection section, final UserInterface ui) {

		final String commandLabel;
		final CommandObject command;
		final String target;

		// The text box's first command, if it resolves to a CommandObject, becomes the dialog's
		// positive button and invokes that command's target.
		if (textBox != null && textBox.getCommandCount() >= 1) {
			CommandObject commandObject = (CommandObject) section
					.getObject(textBox.getCommandId(0));

			if (commandObject != null) {
				target = textBox.getCommandTarget(0);
				commandLabel = commandObject.getLabel();
				command = commandObject;
			} else {
				command = null;
				commandLabel = null;
				target = null;
			}
		} else {
			command = null;
			commandLabel = null;
			target = null;
		}

		// Dialog creation and dismissal are posted to the UI thread, since both touch views.
		Runnable dialogTask = new Runnable() {
			@Override
			public void run() {
				if (show) {

					// Only one upload dialog is shown at a time, and a second request is ignored.
					if (uploadDialog != null) {
						return;
					}

					if (ui != null && ui instanceof Re4ctorViewController) {
						((Re4ctorViewController) ui).getStyleClass();
					}

					uploadDialog = new ProgressDialog(
							ReactorController.reactorController
									.getRootActivity());
					uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					uploadDialog.setMax(100);
					uploadDialog.setTitle(textBox.getTitle());

					if (command != null) {
						uploadDialog.setButton(
								DialogInterface.BUTTON_POSITIVE,
								commandLabel,

								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										section.invokeTarget(target);
									}
								});
					}

					uploadDialog.show();

				} else {
					if (uploadDialog != null) {
						uploadDialog.dismiss();
					}
					uploadDialog = null;
				}
			}
		};

		reactorController.getRootActivity().runOnUiThread(dialogTask);
	}
};
