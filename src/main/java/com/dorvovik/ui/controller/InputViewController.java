/*
 * Contract for input controllers that validate, export and restore an answer as an AnswerPacket.
 */
package com.dorvovik.ui.controller;

import com.dorvovik.net.AnswerPacket;

public interface InputViewController {
	boolean validateAnswer(boolean force);
	AnswerPacket getAnswerPacket();
	
	void setInitialValueFromAnswerPacket(AnswerPacket ap);
}
