package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.bxml.BinaryXmlReader;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 *A wrapper around BinaryXmlElement and CompassSurveyItem that handles
 * the storing and restoring the survey in the represented survey xml structure.
 * When written to a stream, this object is written
 * directly as binary xml through the functions of BinaryXmlElement.
 */
public class CompassSurveyObject extends ContentObject {
	
	/**
	 * The xml representation of the content for this object <br>
	 * Structure:<br>
	 * <br><... end_target(optional)="" answer_section_id="">
	 * <br>         <survey start_publish="" stop_publish="" type="survey"> <br>        	  <item></item>*<br>   </survey>
	 * <br>         <resourcelist></resourcelist><br>
	 * <br>		    <globalvariablelist></globalvariablelist><br> <br>
	 * </...>
	 *  
	 */
	public BinaryXmlElement xmlElement;
	
	/**
	 * The actual contents of the survey broken down in generated CompassSurveyItem objects
	 */
	public CompassSurveyItem surveyItemsRoot;
	
	/**
	 * this is meant to indicate that these items will be included in the xml, as "processed"="TRUE" attribute
	 */
	public boolean includeProcessed = false;

	public static final String TYPE_SURVEY = "survey";
	public static final String TYPE_DIARY = "diary";
	public static final String TYPE_CAPI = "capi";
	public static final String TYPE_MINIPOLL = "mini-poll";
	public static final String TYPE_DEMO = "demo";
	
	/**
	 * Held only in memory; writeObjectToStream does not write it, so it is lost after a stream
	 * round trip.
	 */
	private JSONObject surveyQuota;
	
	/**
	 * Creates an empty survey object with the given id
	 * @param id
	 */
	public CompassSurveyObject(String id) {
		super(id);
		this.xmlElement = new BinaryXmlElement();
		this.surveyItemsRoot = new CompassSurveyItem();
	}
	
	/**
	 * Restores a survey object from the given stream.
	 * @param stream
	 */
	public CompassSurveyObject(DataInputWrapper stream){
		super(stream);
		
		BinaryXmlReader reader = new BinaryXmlReader();
		try {
			// If reading fails the exception is only printed, xmlElement stays null and the
			// getSurveyXml call below will throw.
			this.xmlElement = reader.readXml(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Parse all CompassSurveyItems that will allow us to have the wrapper
		// structure to handle events.
		BinaryXmlElement rootNode = this.getSurveyXml();
		// Without a <survey> section surveyItemsRoot stays null on this path, unlike the id
		// constructor, which always creates an empty root item.
		if(rootNode != null)
			// Starts the recursive parsing of all items from the root 
			this.surveyItemsRoot = CompassSurveyItem.parseFolder(rootNode, this);
	}
	
	/**
	 * Clones the entire structure is recreating the 2 structures accordingly
	 * @return a clone of the calling object
	 */
	public Object clone(){
		try{
			// super.clone() is shallow, so xmlElement is replaced with its own copy below;
			// otherwise both objects would share and mutate one tree. Any failure while cloning
			// returns null instead of throwing.
			CompassSurveyObject clone = (CompassSurveyObject)super.clone();
			
			// Duplicate the base xmldom element for the clone and overwrite
			clone.xmlElement = (BinaryXmlElement)this.xmlElement.clone();
			BinaryXmlElement rootNode = clone.getSurveyXml();
			if(rootNode != null){
				// Starts the recursive parsing of all items from the root 
				// and stores them in the clone object.
				clone.surveyItemsRoot = CompassSurveyItem.parseFolder(rootNode, clone);
			}

			return clone;
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * Writes this object to the stream
	 * @param dos
	 * @throws IOException
	 */
	public void writeObjectToStream(DataOutputStream dos) throws IOException{
		// The id is written before the xml, so a reader must consume it in the same order before
		// the binary xml.
		dos.writeUTF(objectId);
		BinaryXmlElement.writeElement(this.xmlElement, dos);
	}
	
	/**
	 * Extracts the <survey> section of xml
	 * @return Subelement containing the survey so that can be manipulated
	 */
	public BinaryXmlElement getSurveyXml(){
		return this.xmlElement.getSubElement("survey");
	}
	
	/**
	 * Extracts the <resourcelist> section of xml
	 * @return Subelement containing the resource list so that can be manipulated
	 */
	public BinaryXmlElement getResourceListXml(){
		return this.xmlElement.getSubElement("resourcelist");
	}
	
	/**
	 * Returns the global list of variables used by some code sections
	 * @return Subelement containing the variables so they can be extracted
	 */
	public BinaryXmlElement getGlobalVariableListXml(){
		return this.xmlElement.getSubElement("globalvariablelist");
	}
	
	/**
	 * Returns the attribute "end_target" of the survey
	 * @return The specified end target
	 */
	public String getEndTarget(){
		return this.xmlElement.getAttribute("end_target");
	}
	
	/**
	 * Returns the id of the answer section of the survey.
	 * @return The specified id
	 */
	public String getAnswerSectionId(){
		return this.xmlElement.getAttribute("answer_section_id");
	}
	
	/**
	 * Gets the survey id of this object as given by the "survey" attribute.
	 */
	public String getSurveyId(){
		return this.xmlElement.getAttribute("survey");
	}
	
	/**
	 * Returns the name tag of the survey as a convenience method (so we don't have to dig this deep every time)
	 */
	public String getSurveyName(){
		// Unlike the other survey accessors, this does not check for a missing <survey> section.
		return this.getSurveyXml().getAttribute("name");
	}
	
	public int getWave(){
		// Wave defaults to 1 when the attribute is absent, while format version and revision
		// default to 0.
		return this.xmlElement.getIntAttribute("wave", 1);
	}
	  
	/**
	 * Reads of the format version number, which is always an integer
	 * @return an integer number or 0 if not specified
	 */	
	public int getFormatVersion(){
		return this.xmlElement.getIntAttribute("format_version", 0);
	}
	
	/**
	 * Reads of the revision number, which is always an integer
	 * @return an integer number or 0 if not specified
	 */
	public int getRevision(){
		return this.xmlElement.getIntAttribute("revision", 0);
	}
	
	/**
	 * Gets the start date for when the survey is available to be taken
	 * @return Date object representation of the start_publish tag
	 */
	public Date getStartPublish(){
		BinaryXmlElement root = this.getSurveyXml();
		
		if(root != null)
			return stringToDate(root.getAttribute("start_publish"));
		
		return null;
	}
	
	/**
	 * Gets the stop date for the survey
	 * @return Date object representation of the 'stop_publish' attribute of the 'survey' xml element
	 */
	public Date getStopPublish(){
		BinaryXmlElement root = this.getSurveyXml();
		
		if(root != null)
			return stringToDate(root.getAttribute("stop_publish"));
		
		return null;
	}
	
	/**
	 * Checks whether the back button needs to be disabled
	 * @return true only if back_button_disabled="true" in the survey tag
	 */
	public boolean isBackButtonDisabled(){
		BinaryXmlElement root = this.getSurveyXml();
		
		if(root == null)
			return false;
		
		return root.getBooleanAttribute("back_button_disabled");
	}
	
	public boolean isAutoAdvance(){
		BinaryXmlElement root = this.getSurveyXml();
		
		if(root == null)
			return false;
		
		return root.getBooleanAttribute("auto_advance");
	}
	
	public boolean isTerminateParticipationUponQuitEnabled(){
		BinaryXmlElement root = this.getSurveyXml();
		
		// Unlike the other flags, this one defaults to true both when <survey> is missing and when
		// the attribute is absent.
		if(root == null)
			return true;
		
		return root.getBooleanAttribute("terminate_participation_upon_quit", true);
	}
	
	public boolean isDiary(){
		// Throws if the <survey> element exists but has no "type" attribute and getAttribute
		// returns null there.
		return getSurveyType().equals(TYPE_DIARY);
	}
	
	public boolean isCAPI(){
		return getSurveyType().equals(TYPE_CAPI);
	}
	
	public boolean isDemoSurvey(){
		return getSurveyType().equals(TYPE_DEMO);
	}
	
	/**
	 * Shorthand for checking the survey type on this object.
	 */
	public boolean isOneTimeSurvey(){
		return isOneTimeSurvey(getSurveyType());
	}
	
	public static boolean isOneTimeSurvey(String type){
		// Any type not listed here counts as one-time, including "survey", "mini-poll", an unknown
		// value and the empty string returned when there is no <survey> section. A null type
		// throws.
		return (! (type.equals(TYPE_DIARY) || type.equals(TYPE_CAPI) || type.equals(TYPE_DEMO)));
	}

	/**
	 * Checks what type of survey this is
	 */
	public String getSurveyType(){
		BinaryXmlElement root = this.getSurveyXml();
		
		if(root == null)
			return "";
		
		return root.getAttribute("type");
	}
	
	/**
	 * Checks whether we need to start the GPS logger to follow the users position
	 * @return true if track_gps="true" in the survey xml element
	 */
	public boolean isStartGPS(){
		BinaryXmlElement root = this.getSurveyXml();
		
		if(root == null)
			return false;
		
		return root.getBooleanAttribute("track_gps");
	}
	
	/**
	 * Returns a list of elements defining the reminders part of the xml
	 * @return A list of reminders as BinaryXmlElements 
	 */
	public BinaryXmlElement[] getRemindersXml(){
		BinaryXmlElement surveyRoot = this.getSurveyXml();
		
		if(surveyRoot == null)
			return null;
		
		return surveyRoot.getSubElements("reminder");
	}
	
	/**
	 * Builds a SurveyReminder object for each reminder specified in the survey xml and 
	 * returns it as an array.
	 */
	public SurveyReminder[] getSurveyReminders(){
		BinaryXmlElement[] remindersXml = this.getRemindersXml();
		// Throws when there is no <survey> section, because getRemindersXml returns null in that
		// case.
		SurveyReminder[] reminders = new SurveyReminder[remindersXml.length];
		
		for (int i = 0; i < remindersXml.length; i++){
			reminders[i] = new SurveyReminder(remindersXml[i]);
		}
		
		return reminders;
	}
	
	public static Date stringToDate(String dateString){
		// A null or empty attribute gives a null date instead of reaching DateInput, so a survey
		// with no start or stop date yields null.
		if(dateString == null || dateString.length() == 0)
			return null;
		
		return DateInput.stringToDate(dateString);
	}

	public int getObjectType() {
		// Fixed type code identifying this content class.
		return 41;
	}
	
	public BinaryXmlElement getObjectXml(){
		return xmlElement;
	}

	public JSONObject getQuota() {
		return surveyQuota;
	}

	public void setQuota(JSONObject surveyQuota) {
		this.surveyQuota = surveyQuota;
	}
}
