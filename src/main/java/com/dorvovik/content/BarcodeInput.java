package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

/**
 * Barcode scanning input, optionally with a list of predefined items whose status, label and text
 * come from the server.
 */
public class BarcodeInput extends DisplayableObject {
	public static final String	TARGET_MACRO_NEW	= "__new";
	public static final String	TARGET_MACRO_UPLOAD	= "__upload";
	public static final String	TARGET_MACRO_SCAN	= "__scan";

	public String				inputLabel;
	public String				mediaLocator;
	public String[]				encodings;
	public String[]				altLocators;
	public String[]				altTypes;
	private String				barcodeType;
	
	
	/*all userinputs related */
	
	public int 					inputItemsLength;
	public BarcodeInputItem[]	barcodeInputItems;
	

	public BarcodeInput(final DataInputWrapper in) {
		super(in);
		Console.println("***BarcodeInput constructor");
		
		super.readCommands(in);
		this.inputLabel = in.readUTF();
		this.mediaLocator = in.readUTF();
		this.barcodeType = in.readUTF();

		this.encodings = new String[in.readShort()];
		for (int i = 0; i < encodings.length; i++) {
			this.encodings[i] = in.readUTF();
		}

		this.altLocators = new String[in.readShort()];
		for (int i = 0; i < altLocators.length; i++) {
			altLocators[i] = in.readUTF();
		}

		this.altTypes = new String[in.readShort()];
		for (int i = 0; i < altTypes.length; i++) {
			altTypes[i] = in.readUTF();
		}
		setStyle(in.readUTF());
		this.defaultCommand = in.readUTF();

		readPropertiesSafe(in);
		// Items come after the properties; older servers stop before them, so any read error here
		// is caught and the item list stays null.
		try
		{
			// With a count of zero or less, barcodeInputItems stays null rather than becoming an
			// empty array.
			this.inputItemsLength = in.readShort();
			if (this.inputItemsLength > 0)
			{
				this.barcodeInputItems = new BarcodeInputItem[inputItemsLength];
				for (int i = 0; i < this.barcodeInputItems.length; i++)
				{
					// Each item is four strings in the order id, status, label, text.
					this.barcodeInputItems[i] = new BarcodeInputItem(in.readUTF());
					this.barcodeInputItems[i].setStatus(in.readUTF());
					this.barcodeInputItems[i].setLabel(in.readUTF());
					this.barcodeInputItems[i].setText(in.readUTF());
				}
			}
		}
		catch (Exception e) {
			// compatibility with older servers that do not send the items
			Console.println("Warning: running towards old server, not parsing object " + getObjectType() + " Items");
		}
		
		
	}

	@Override
	public int getObjectType() {
		return 39;
	}

	public String getBarcodeType() {
		// The server sends an empty string for "no type"; callers receive null instead.
		if (barcodeType.length() == 0)
			return null;
		return barcodeType;
	}

	public String getID(BarcodeInputItem item) {
		return item.getId();
	}

public String getStatus(BarcodeInputItem item) {
		return  item.getStatus();
	}
	
	/**	
	 * we get the status of an item with its ID
	 * @param id
	 * @return
	 */
	public String getStatus(String id) {
		// Throws NullPointerException when no items were sent; an unknown id returns "" here but
		// null in getLabel and getText.
		for (int i = 0; i < barcodeInputItems.length; i++)
			if (this.barcodeInputItems[i].getId().equals(id))
				return this.barcodeInputItems[i].getStatus();
		return "";
	}
	
	/**	
	 * we get the label as a UTF8 STRING of an item
	 * @param item, we get directly the object
	 * @return
	 */
	public String getLabel(BarcodeInputItem item) {
		return item.getLabel();
	}
	
	/**	
	 * we get the label as a UTF8 STRING of an item using the item's ID
	 * @param id
	 * @return
	 */
	public String getLabel(String id) {
		for (int i = 0; i < barcodeInputItems.length; i++)
			if (this.barcodeInputItems[i].getId().equals(id))
				return this.barcodeInputItems[i].getLabel();
		return null;
	}
	
	/**	
	 * we get the text of an item
	 * @param item, we get directly the object
	 * @return
	 */
	public String getText(BarcodeInputItem item) {
		return item.getText();
	}
	
	/**	
	 * we get the text of an item using the item's ID
	 * @param id
	 * @return
	 */
	public String getText(String id) {
		for (int i = 0; i < barcodeInputItems.length; i++)
			if (this.barcodeInputItems[i].getId().equals(id))
				return this.barcodeInputItems[i].getText();
		return null;
	}
	
	public AnswerPacket getAnswer(String value, String status, String text) {
		AnswerPacket ref = new AnswerPacket(value, this.getObjectId(), status, text) ;
		return ref;		
	}

	public AnswerPacket getAnswer(String value, AnswerPacket[] items) {
		AnswerPacket ref = new AnswerPacket(value, this.getObjectId(), items) ;
		return ref;		
	}
	
	public BarcodeInputItem[] getItems() {
		return  barcodeInputItems;
	}


	
	
}
