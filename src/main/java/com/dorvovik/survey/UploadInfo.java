/*
 * Tracks a batch upload of survey answer files and where to go when it ends, fails or times out.
 * Each SurveyUploadInfo holds one file with its byte counts for size, sent and confirmed. The
 * package-level aggregates sum these over the list to report progress: total size, bytes sent but
 * not yet confirmed, and bytes confirmed.
 */
package com.dorvovik.survey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadInfo {
	/**
	 * One answer file in the upload, with the byte counters the aggregates read.
	 */
	public static class SurveyUploadInfo {
		private String result;
		private long sent;
		private long size;
		private long confirmed;

		private File file;

		/**
		 * Drops the last 7 characters of the file name and appends the folder name minus its first
		 * character. For example, "/data/Q12/r7abcdefg" gives "r7.12". Names shorter than 7
		 * characters throw, and only '/' is treated as a separator.
		 */
		public String getAnswerId() {
			String fileName = getFile().getName();
			String folderName = getFile().getParent();
			fileName = fileName.substring(0, fileName.length() - 7);
			return fileName
					+ "."
					+ folderName.substring(folderName.lastIndexOf('/') + 2);
		}

		/**
		 * Same folder rule as getAnswerId: a parent of "/data/Q12" gives "12".
		 */
		public String getSurveyId() {
			return getFile().getParent()
					.substring(
							getFile().getParent().lastIndexOf('/') + 2);
		}

		public long getConfirmed() {
			return confirmed;
		}

		public File getFile() {
			return file;
		}

		public String getResult() {
			return result;
		}

		public long getSent() {
			return sent;
		}

		public long getSize() {
			return size;
		}

		public void setConfirmed(long confirmed) {
			this.confirmed = confirmed;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public void setSent(long sent) {
			this.sent = sent;
		}

		public void setSize(long size) {
			this.size = size;
		}

	}

	/**
	 * getSurveyAnswers returns this list itself, so changes made through it affect the totals.
	 */
	private ArrayList<UploadInfo.SurveyUploadInfo> surveyAnswers = new ArrayList<SurveyUploadInfo>();
	private String endTarget;
	private String failTarget;
	private long timeout;
	private String timeoutTarget;
	private String uploadId;

	public void addSurveyAnswer(SurveyUploadInfo surveyAnswer) {
		surveyAnswers.add(surveyAnswer);
	}

	/**
	 * SurveyUploadInfo does not override equals, so this removes only the same object that was
	 * added.
	 */
	public boolean removeSurveyAnswer(SurveyUploadInfo surveyAnswer) {
		return surveyAnswers.remove(surveyAnswer);
	}

	long totalSize() {
		long size = 0;
		for (UploadInfo.SurveyUploadInfo uploadInfo : surveyAnswers) {
			size += uploadInfo.getSize();
		}

		return size;
	}

	/**
	 * Sums sent minus confirmed per file, e.g. 500 sent and 300 confirmed contributes 200.
	 */
	long inFlight() {
		long size = 0;
		for (UploadInfo.SurveyUploadInfo uploadInfo : surveyAnswers) {
			size += uploadInfo.getSent() - uploadInfo.getConfirmed();
		}

		return size;
	}

	long totalConfirmed() {
		long size = 0;
		for (UploadInfo.SurveyUploadInfo uploadInfo : surveyAnswers) {
			size += uploadInfo.getConfirmed();
		}

		return size;
	}

	public String getEndTarget() {
		return endTarget;
	}

	public String getFailTarget() {
		return failTarget;
	}

	public List<SurveyUploadInfo> getSurveyAnswers() {
		return surveyAnswers;
	}

	public long getTimeout() {
		return timeout;
	}

	public String getTimeoutTarget() {
		return timeoutTarget;
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setEndTarget(String endTarget) {
		this.endTarget = endTarget;
	}

	public void setFailTarget(String failTarget) {
		this.failTarget = failTarget;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setTimeoutTarget(String timeoutTarget) {
		this.timeoutTarget = timeoutTarget;

	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

}
