/*
 * Models a single-choice input: reads its items from a stream, finds items by numeric or string
 * id, and builds answer packets. The stream constructor reads fields in a fixed order that must
 * match the writer. Both getAnswer overloads store the packet they build in lastAnswer, and
 * setField can remove items through deleteItem.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

public class ChoiceInput extends DisplayableObject implements ChoiceIncludible {
	public static final String TARGET_MACRO_SELECT = "__select";
	public static final String TARGET_MACRO_ANSWER = "__answer";
	public static final String TARGET_MACRO_REVERT = "__revert";
	
	public MenuItem choiceItems[];
	public String selectCommand;
	public String[] originalItemOrder;
	/**
	 * A numeric item id, not an array position; getInitiallySelectedIndex maps it to a position.
	 */
	public int initialSelection;
	public boolean itemsRandomized = false;
	public boolean itemsSorted = false;
	public AnswerPacket lastAnswer;
	public ChoiceInput(String id) {
		super(id);
	}
	
	public ChoiceInput(DataInputWrapper in) {
		super(in);
		readCommands(in);
		setTitle(in.readUTF());
		selectCommand = in.readUTF();
		choiceItems = new MenuItem[in.readShort()];
		for (int i = 0; i < choiceItems.length; i++) {
			choiceItems[i] = new MenuItem(in.readShort());
			choiceItems[i].itemLabel = in.readUTF();
		}
		initialSelection = in.readShort();
		setStyle(in.readUTF());
		// Second pass over the same items in the same order.
		for (int i = 0; i < choiceItems.length; i++) {
			choiceItems[i].itemImage = in.readUTF();
			choiceItems[i].itemStyle = in.readUTF();
			choiceItems[i].itemText = in.readUTF();
		}
		defaultCommand = in.readUTF();
        
		// Reads properties, then all item commands, then all item properties. Any exception stops
		// reading silently and leaves the later parts unset.
		try {
    		super.readProperties(in);
    		for (int i = 0; i < choiceItems.length; i++)
    			choiceItems[i].readCommands(in);
    		for (int i = 0; i < choiceItems.length; i++)
    			choiceItems[i].readPropertiesSafe(in);
        } catch (Exception e) {}
	}

	public AnswerPacket getAnswer(String initiatingObjectId, int selectionIndex) {
		lastAnswer = new AnswerPacket(10,
				initiatingObjectId, getObjectId(), selectionIndex);
		return lastAnswer;
	}
	/**
	 * Example: (id, 2, null) falls back to the packet built with 10, while (id, -1, null) builds
	 * one with 9 and empty text.
	 */
	public AnswerPacket getAnswer(String initiatingObjectId, int selectionIndex, String textAnswer) {
		if (selectionIndex == -1 && textAnswer == null)
			textAnswer = "";
		if (textAnswer == null)
			return getAnswer(initiatingObjectId, selectionIndex);
		lastAnswer = new AnswerPacket(9,
				initiatingObjectId, getObjectId(), selectionIndex, textAnswer);
		return lastAnswer;
	}
	public void deleteItem(String objId) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getObjectId().equals(objId)) {
				MenuItem tmp[] = new MenuItem[choiceItems.length - 1];
				System.arraycopy(choiceItems, 0, tmp, 0, i);
				// Example: with four items and a match at 1, tmp gets item 0, then items 2 and 3
				// in slots 1 and 2. With no match the array is unchanged.
				System.arraycopy(choiceItems, i + 1, tmp, i, (tmp.length - i));
				choiceItems = tmp;
				break;
			}
		}
	}
	public void setField(String field, String value) {
		super.setField(field, value);
		// A null value resets the initial item id to 0, and a non-numeric one throws
		// NumberFormatException.
		if (field.equals("initialvalue")) {
			if (value == null)
				initialSelection = 0;
			else {
				initialSelection = Integer.parseInt(value);
			}
		} else if (field.startsWith("__delitem")) {
			deleteItem(value);
		}
	}
	/**
	 * Falls back to the item text when the label is empty, and returns null when no id matches.
	 */
	public String getItemLabel(int id) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == id) {
				String lbl = choiceItems[i].itemLabel;
				if (lbl.length() == 0)
					lbl = choiceItems[i].itemText;
				return lbl;
			}
		}
		return null;
	}
	public String getItemLabel(String id) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getObjectId().equals(id)) {
				String lbl = choiceItems[i].itemLabel;
				if (lbl.length() == 0)
					lbl = choiceItems[i].itemText;
				return lbl;
			}
		}
		return null;
	}
	public int getInitiallySelectedIndex() {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == initialSelection) {
				return i;
			}
		}
		return -1;
	}
	
	public int indexOfItemWithId(int initiallySelectedItemId) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == initiallySelectedItemId) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Returns the live array, not a copy.
	 */
	public MenuItem[] getItems() {
		return choiceItems;
	}

	public int getObjectType() {
		return ContentObject.TYPE_CHOICE_INPUT;
	}

	public void setItems(MenuItem[] rItems) {
		choiceItems = rItems;
	}
}
