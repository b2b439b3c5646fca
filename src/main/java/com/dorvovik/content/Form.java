package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * Form contains FormItems. The object type of the form instance
 * is the form type given when the form is created.
 */
public class Form extends DisplayableObject {

  /* Macros to be called as commands */
  public static final String TARGET_MACRO_CLEAR_SAVED_FORM = "clearsavedform";
  public static final String TARGET_MACRO_CLEAR_FORM_ID = "clearformid";
  public static final String TARGET_MACRO_INIT_FORM_ID = "initformid";
  public static final String TARGET_MACRO_HAS_SAVED_FORM = "hassavedform";
  public static final String TARGET_MACRO_UPLOAD_SAVED_FORM = "uploadsavedform";

  public static final String TARGET_MACRO_SAVE_FORM = "saveform";
  public static final String TARGET_MACRO_SAVE = "__save";
  
  /*
   * The content object type of the form
   */
  public int formType;
  
  /*
   * An array of FormItems the form has
   */
  public FormItem[] formItems;
  
  public String formText;
  
  /**
   * Form constructor with the objectId given
   * @param objectId
   */
  public Form(String objectId) {
    super(objectId);
    formType = 9;
  }

  /**
   * Only form type 9 has a body in the stream; any other type reads nothing past the base object,
   * leaving formItems null.
   */
  public Form(DataInputWrapper input, int formType) {
    super(input);
    this.formType = formType;
    switch (formType) {
    case 9:
      objectTitle = input.readUTF();

      // Read the commands
      super.readCommands(input);
      
      // Read formitems
      formItems = new FormItem[input.readShort()];
      // Each item's fields are read in the stream order id, layout, label, default command,
      // appearance, commands; changing it misreads every later item.
      for (int i = 0; i < formItems.length; i ++) {
        formItems[i] = new FormItem();
        formItems[i].objectId = input.readUTF();
        formItems[i].itemLayout = input.readInt();
        formItems[i].itemLabel = input.readUTF();
        formItems[i].defaultCommand = input.readUTF();
        formItems[i].appearanceMode = input.readInt();
        formItems[i].readCommands(input);
      }
      setStyle(input.readUTF());
      defaultCommand = input.readUTF();
      
      // Read properties defensively
      super.readPropertiesSafe(input);
      break;
    }
  }
  
  /**
   * Get the objecttype of the form.
   * 
   * @return
   */
  public int getObjectType() {
    return formType;
  }
  
  /**
   * Copy constructor; items are copied one by one so the copy's item arrays can change without
   * touching the source form.
   */
  public Form(Form obj) {
    super(obj);
    objectTitle = obj.objectTitle;
    formText = obj.formText;
    formType = obj.formType;
    // formItems stays null when the source has none, rather than becoming an empty array.
    if (obj.formItems != null) {      
      formItems = new FormItem[obj.formItems.length];
      for (int i = 0; i < formItems.length; i ++) {
        formItems[i] = new FormItem(obj.formItems[i]);
      }        
    }
  }
}
