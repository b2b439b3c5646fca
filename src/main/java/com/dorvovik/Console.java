/*
 * Writes log lines to the Android log and keeps the most recent ones in a fixed-size ring buffer
 * owned by a shared static instance, then asks the app controller to refresh its console view when
 * one exists.
 */
package com.dorvovik;

import android.util.Log;

public class Console
{
	public static final int DEFAULT_CONSOLE_HISTORY_LENGTH = 200;
	
	public static void println(String line)
	{
		Log.v("Console", line);
		currentConsole.printLine(line);
		if (Re4ctorApplication.currentApp != null && Re4ctorApplication.currentApp.reactorController != null)
			Re4ctorApplication.currentApp.reactorController.updateConsoleUi();
	}

	public static void println(String msg, Throwable t)
	{
		println(msg + " " + t + ": " + t.getMessage());
		t.printStackTrace();
	}

	public static void w(String line)
	{
		Log.w("Console", line);
	}

	private String[] consoleHistory;
	private int currentPos;

	public static Console currentConsole = new Console(DEFAULT_CONSOLE_HISTORY_LENGTH);

	public Console(int historyLength)
	{
		this.consoleHistory = new String[historyLength];
		clearHistory();
	}

	public synchronized void printLine(String line)
	{
		// Once the buffer is full, this overwrites the oldest slot: with length 200, the 201st
		// line replaces the first and currentPos wraps to 0.
		this.consoleHistory[currentPos++] = line;
		if (currentPos >= this.consoleHistory.length)
			currentPos = 0;
	}

	public void clearHistory()
	{
		for (int i = 0; i < consoleHistory.length; i++)
			consoleHistory[i] = null;

		currentPos = 0;
	}

	public String getAllText()
	{
		StringBuffer buf = new StringBuffer();

		// Reading starts at currentPos, which holds the oldest entry after wraparound, so lines
		// come out oldest first; null slots from a buffer not yet filled are skipped.
		int pos = currentPos;

		for (int i = 0; i < consoleHistory.length; i++)
		{
			if (pos >= consoleHistory.length)
				pos = 0;

			String line = consoleHistory[pos++];
			if (line != null)
			{
				buf.append(line);
				buf.append('\n');
			}
		}

		return buf.toString();
	}

	/**
	 * @return the currentPos
	 */
	public int getCurrentPos()
	{
		return currentPos;
	}

	/**
	 * @return the consoleHistory
	 */
	public String[] getHistory()
	{
		return consoleHistory;
	}
}
