/*
 * Holds a survey's answers as an ordered list of AnswerPackets, where a packet is identified by
 * its answer section together with its answer id. setAnswerPacket replaces a matching packet in
 * place or appends a new one. The lookup methods scan from the end, so when the same id appears
 * under several sections the most recently appended packet wins. The list is stored as a count
 * followed by each packet in its local format, and read back in the same order.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Storable;
import com.dorvovik.net.AnswerPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class AnswerList implements Storable {
	ArrayList<AnswerPacket> answerPackets=new ArrayList<AnswerPacket>();
	/**
	 * Both section and id must be equal. The same id under another section counts as a different
	 * answer.
	 */
	public static boolean isAnswerPacketMatch(AnswerPacket ap1,AnswerPacket ap2) {
		
		if (!ap1.answerSection.equals(ap2.answerSection)) return false;
		if (!ap1.answerId.equals(ap2.answerId)) return false;
		return true;
	}
	/**
	 * Matches on id alone, ignoring section, and returns the last matching packet in list order,
	 * or null.
	 */
	public AnswerPacket getAnswer(String answerId) {
		
		for (int i=answerPackets.size()-1;i>=0;i--) {
			if (answerPackets.get(i).answerId.equals(answerId))
				return answerPackets.get(i);
		}
		return null;
	}
	/**
	 * Suffix match from the end of the list that skips null packets and null ids. The first hit is
	 * the latest appended.
	 */
	public AnswerPacket getAnswerEndingWith(String answerId) {
		
		for (int i=answerPackets.size()-1;i>=0;i--) {
			AnswerPacket ap=answerPackets.get(i);
			if (ap==null || ap.answerId==null) continue;
			if (ap.answerId.endsWith(answerId))
				return ap;
		}
		return null;		
	}
	public AnswerPacket getAnswerStartsWith(String answerId) {
		for (int i=answerPackets.size()-1;i>=0;i--) {
			AnswerPacket ap=answerPackets.get(i);
			if (ap==null || ap.answerId==null) continue;
			if (ap.answerId.startsWith(answerId))
				return ap;
		}
		return null;		
	}
	/**
	 * Returns the packet it replaced, which keeps its position, or null when the new packet was
	 * appended.
	 */
	public AnswerPacket setAnswerPacket(AnswerPacket answerPacket) {
		
		ListIterator<AnswerPacket> li=answerPackets.listIterator();
		while (li.hasNext()) {
			AnswerPacket ap=li.next();
			if (isAnswerPacketMatch(answerPacket, ap)) {
				li.set(answerPacket);
				return ap;
			}
		}
		answerPackets.add(answerPacket);
		return null;
	}
	/**
	 * Merges another list into this one packet by packet. Incoming packets overwrite their matches
	 * and the rest are appended in their order.
	 */
	public void setAnswers(AnswerList answerList) {
		Iterator<AnswerPacket> ap=answerList.answerPackets.iterator();
		while (ap.hasNext()) {
			setAnswerPacket(ap.next());
		}
		
	}
	public AnswerPacket[] getAnswerArray() {
		return answerPackets.toArray(new AnswerPacket[answerPackets.size()]);
	}
	public String getAnswerInfoString() {
		StringBuffer info=new StringBuffer();
		Iterator<AnswerPacket> ai=answerPackets.iterator();
		while (ai.hasNext()) {
			AnswerPacket ap=ai.next();
			if (info.length()!=0) {
				info.append(", ");
			}
			info.append(ap.answerId);
			info.append('=');
			info.append(ap.toString());
		}
		return info.toString();
	}

	/**
	 * Removes every packet in the cvar section through the iterator, which avoids a
	 * ConcurrentModificationException. The return value is always null.
	 */
	public AnswerPacket clearCVars() {
		ListIterator<AnswerPacket> ai=answerPackets.listIterator();
		while (ai.hasNext()) {
			AnswerPacket ap=ai.next();
			if (ap.answerSection.equals("cvar")) {
				Console.println("Clearing variable: " + ap.answerId);
				ai.remove();
			}
		}
		return null;
	}
	@Override
	public void storeObject(DataOutputStream dos) throws IOException {
		
		dos.writeInt(answerPackets.size());
		Iterator<AnswerPacket> ai=answerPackets.iterator();
		while (ai.hasNext()) {
			AnswerPacket ap=ai.next();
			ap.writeLocalFormat(dos);
		}
	}
	@Override
	public void fetchObject(DataInputStream dis) throws IOException {
		
		// Appends to whatever the list already holds, so it expects a fresh, empty AnswerList.
		int nPackets=dis.readInt();
		for (int i=0;i<nPackets;i++) {
			answerPackets.add(AnswerPacket.readLocalFormat(dis));
		}
		
	}
}
