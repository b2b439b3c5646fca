package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

/**
 * This class represents a multiple choice input object.
 *
 */
public class MultiChoiceInput
    extends DisplayableObject
    implements ChoiceIncludible {

  public static final String TARGET_MACRO_SELECT = "__select";
  public static final String TARGET_MACRO_SUBMIT = "__save";
  public static final String TARGET_MACRO_REVERT = "__revert";

  /** selection command id */
  public String selectCommand;

  /** array of choice items */
  public MenuItem[] choiceItems;

  /** array of choice items in original order*/
  public MenuItem[] originalChoiceItems;

  /** array of choice item ids in original order */
  public String[] originalItemOrder;

  /** last answer made */
  public AnswerPacket lastAnswer;

  /** randomize item order*/
  public boolean itemsRandomized = false;

  /** random sort items*/
  public boolean itemsSorted = false;

  /**
   * Create a new <code>MultiChoiceInput</code> from a serialized
   * object.
   *
   * @param in		the in stream to read from
   */
  public MultiChoiceInput(DataInputWrapper in) {
    super(in);
    // Read command data
    super.readCommands(in);

    // Read dialog data
    setTitle(in.readUTF());
    // Order matters: commands, title and select command precede the item list in the stream.
    selectCommand = in.readUTF();

    // Read array of menu items
    choiceItems = new MenuItem[in.readShort()];
    // Both fields point to the same array here; reordering its slots in place would change the
    // original order too, while setItems only replaces choiceItems.
    originalChoiceItems = choiceItems;
    for (int i = 0; i < choiceItems.length; i++) {
      // Each item is built from a short id, so getNumericId on it always parses.
      choiceItems[i] = new MenuItem(in.readShort());
      choiceItems[i].itemLabel = in.readUTF();
      choiceItems[i].isSelected = in.readBoolean();
    }

    setStyle(in.readUTF());
    defaultCommand = in.readUTF();

    // Everything after the default command is optional; a read failure part way through leaves the
    // items read so far, with the rest keeping the defaults from the id constructor.
    try {
      // Per-item data is stored in separate passes: image, style and text for all items, then this
      // object's properties, then every item's commands, then every item's properties.
      for (int i = 0; i < choiceItems.length; i++) {
	choiceItems[i].itemImage = in.readUTF();
	choiceItems[i].itemStyle = in.readUTF();
	choiceItems[i].itemText = in.readUTF();
      }

      readProperties(in);

      for (int i = 0; i < choiceItems.length; i++) {
	choiceItems[i].readCommands(in);
      }

      for (int i = 0; i < choiceItems.length; i++) {
	choiceItems[i].readPropertiesSafe(in);
      }
    } catch (Exception e) {
      // trailing fields are optional
    }
  }

  /**
   * Return the <code>MenuItem</code> with specified id
   *
   * @param id	menu item id
   * @return requested menu item
   */
  public MenuItem getMenuItemWithId(int id) {
    // Returns the first item with a matching id, or null when none matches.
    for (int i = 0; i < choiceItems.length; i++) {
      if (choiceItems[i].getNumericId() == id) {
	return choiceItems[i];
      }
    }

    return null;
  }

  /**
   * Returns array of item id's
   *
   * @return the item id's
   */
  public int [] getItemIds() {

    int[] choices = new int[choiceItems.length];

    for (int h = 0; h < choices.length; h++) {
      choices[h] = choiceItems[h].getNumericId();
    }

    return choices;
  }

  /**
   * Returns array of item selections
   *
   * @return the selection state of each item
   */
  public boolean[] getChoiceSelects() {
    boolean[] selects = new boolean[this.choiceItems.length];
    for (int i = 0; i < selects.length; i++) {
      selects[i] = choiceItems[i].isSelected;
    }

    return selects;
  }

  /**
   * Returns label for item
   *
   * @return the label for the item
   */
  public String getLabelForItemWithId(int id) {
    for (int i = 0; i < choiceItems.length; i++) {
      if (choiceItems[i].getNumericId() == id) {
	return choiceItems[i].itemLabel;
      }
    }

    return null;
  }


  /**
   * Matches by the string id, so it works for ids that are not numeric; returns null when none
   * matches.
   */
  public String getLabelForItemWithId(String id) {
    for (int i = 0; i < choiceItems.length; i++) {
      if (choiceItems[i].getObjectId().equals(id)) {
	return choiceItems[i].itemLabel;
      }
    }

    return null;
  }

  /**
   * Returns an AnswerPacket with the specified answer text,
   * the ID of this object and the set of selected choice ID's
   *
   * @param answerText		answer text to set in the packet
   * @param choices		choice ID's array
   * @return the response packet
   */
  public AnswerPacket getAnswer(String answerText,
				boolean[] choices) {

    // The packet is also kept in lastAnswer.
    return (lastAnswer =
      new AnswerPacket(answerText,
		       getObjectId(),
		       getItemIds(),
		       choices));
  }

  public AnswerPacket getAnswer(
      String answerText,
      boolean[] choices,
      String suffixText,
      String suffixChoiceId) {
    // Without suffix text this is the same as the two-argument answer.
    if (suffixText == null) {
      return getAnswer(answerText, choices);
    }
    StringBuffer stringBuffer = new StringBuffer();
    // Builds the labels of the selected items, except the suffix choice, each followed by ", ",
    // then appends the suffix text; for example "Red, Blue, other text". choices must be at least
    // as long as the item list.
    for (int i = 0; i < getItemIds().length; i++) {
      MenuItem item = getItems()[i];
      if (choices[i] && !item.objectId.equals(suffixChoiceId)) {
        stringBuffer.append(item.itemLabel);
        stringBuffer.append(", ");
      }
    }
    stringBuffer.append(suffixText);

    // Uses the packet constructor with a leading type value of 9, which the plain answer does not
    // pass.
    return (lastAnswer =
      new AnswerPacket(
          9,
          answerText,
          getObjectId(),
          getItemIds(),
          choices,
          stringBuffer.toString()));
  }

  /**
   * Get the menu items in this multichoiceinput
   * @return the items in this input.
   */
  public MenuItem[] getItems() {
    return choiceItems;
  }

  /**
   * Set the items to this multichoiceinput
   * @param items the items to set.
   */
  public void setItems(MenuItem[] items) {
    choiceItems = items;
  }

  public int getObjectType() {
    return 24;
  }
}
