package com.drabevan.stub;

import java.util.List;
import java.util.Map;

/**
 * Receipts for saved answers. A form or quiz answer that the client saved before sending (its
 * __saveform / __quizsave copy) carries a "ClientStartTime" text answer holding the save id, the
 * file's timestamp. For each such answer the server pushes an EventPacket that runs
 * __answerreceipt(answerId,section,saveId,OK) in the client's current section, which deletes the
 * saved copy (protocol.md section 6).
 */
final class AnswerReceipts {

	private AnswerReceipts() {
	}

	/** The receipt EventPacket for a decoded FORM_ANSWER record, or null when it is not a saved answer. */
	static byte[] receipt(Map<String, Object> answer) {
		if ((Integer) answer.get("type") != Wire.FORM_ANSWER || !(answer.get("answers") instanceof List)) {
			return null;
		}
		for (Object o : (List<?>) answer.get("answers")) {
			Map<?, ?> a = (Map<?, ?>) o;
			if ("ClientStartTime".equals(a.get("answerId")) && a.get("text") != null) {
				String target = "__answerreceipt(" + answer.get("answerId") + "," + answer.get("section") + ","
						+ a.get("text") + ",OK)";
				return Wire.event("", target, 0, "");
			}
		}
		return null;
	}
}
