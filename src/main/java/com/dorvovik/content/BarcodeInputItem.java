package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * One selectable barcode choice; status holds a boolean as text.
 */
public class BarcodeInputItem extends ContentObject{
	
	public String 			itemID;
	public	String 			itemStatus;
	public String 			itemLabel;
	public String 			itemText;

	
	public BarcodeInputItem() {
		// The no-argument constructor builds an item with an empty object id.
		this("");
	}

	public BarcodeInputItem(final int objectId) {
		// The int is cast to short first, so values outside -32768..32767 wrap, e.g. 40000 becomes
		// -25536.
		this((short) objectId);
	}

	public BarcodeInputItem(final short objectId) {
		this(String.valueOf(objectId));
	}

	public BarcodeInputItem(final String objectId) {
		// constructor create the object from scratch
		super(objectId);
		
		itemStatus = "";
		itemLabel = "";
		itemText = "";
	}

	public BarcodeInputItem(final DataInputWrapper in) {
		// constructor created when object is in process of unserialization
		super(in);
		// This constructor also reads itemID from the stream; the String constructors leave itemID
		// null.
		itemID = in.readUTF();
		itemStatus = in.readUTF();
		itemLabel= in.readUTF();
		itemText = in.readUTF();
	}

	/**
	 * Copies status, label and text but not itemID.
	 */
	public BarcodeInputItem(BarcodeInputItem itemTemplate) {
		super(itemTemplate);
		itemStatus = itemTemplate.itemStatus;
		itemLabel = itemTemplate.itemLabel;
		itemText = itemTemplate.itemText;
	}

	public String getId(){
		return getObjectId();
	}

	public boolean isEnabled() {
		// this models is based on visualizing possible user input choices, hence the enabled status implies the selection
		
		if (!itemStatus.trim().equals(""))
    		return Boolean.parseBoolean(itemStatus);
    	else
    		return false;
	}

	public String getLabel() {
		return itemLabel;
	}
	
	@Override
	public int getObjectType() {
		return 43;
	}

	public String getStatus() {
		return itemStatus;
	}

	public String getText() {
		return itemText;
	}

	public void setLabel(String label) {
		this.itemLabel=label;
	}

	public void setStatus(String status) {
		this.itemStatus=status;
	}

	public void setText(String text) {
		this.itemText=text;
	}
	
}
