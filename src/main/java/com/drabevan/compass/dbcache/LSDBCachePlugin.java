/*
 * Answers database and barcode lookups used in survey conditions, keeping answers in an in-memory
 * cache keyed by the server macro text, or by its hash code for database writes. On a condition
 * hook the plugin first checks the cache. On a miss, requestLookupFromServer records a single
 * RunningDBLookUpInstance, starts a timeout timer, shows a loading state and sends a __msg macro
 * to the section. The server answer, or the timeout task in its place, comes back through
 * invokeTarget as setbarcodelookup or setlookupanswer; that stores it in the cache, stops the
 * timer and resumes the paused survey so the condition can be evaluated again against the cache.
 * Local lookups and the offline functions read the survey's SQLite files directly, and separate
 * hooks store and delete clicker barcodes, while survey start, finish, quit and pause hooks
 * discard the cache.
 */
package com.drabevan.compass.dbcache;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.survey.SurveyExpressionEvaluator;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.UserInterface;
import com.calrotor.reupensapp.ClickerBarcode;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LSDBCachePlugin extends Re4ctorPlugin implements Serializable {

    private static final long serialVersionUID = 2939757808971084265L;


    /**
     * Server macro name wrapped around a barcode lookup in the __msg query built by
     * requestLookupFromServer.
     */
    private static final String DBCACHE_SERVER_MACRO_KWP_BARCODE_LOOKUP = "barcodelookup";
    /**
     * Target through which a barcode or db_write answer arrives, from the server or from the
     * timeout task.
     */
    private static final String DBCACHE_TARGET_SET_BARCODE_LOOKUP = "setbarcodelookup";
    /**
     * Condition action prefix for barcode lookups; db_read actions are rewritten to this prefix
     * before parsing.
     */
    private static final String DBCACHE_MACRO_KWP_BARCODE_LOOKUP = "barcode_lookup";
    /**
     * Prefix shared by db_write condition actions and the __db_write server macro built from them.
     */
    private static final String DBCACHE_MACRO_DB_WRITE = "db_write";

    /**
     * Same text as DBCACHE_MACRO_DB_LOOKUP; this copy names the server macro, the other one names
     * the condition action.
     */
    private static final String DBCACHE_SERVER_MACRO_DB_LOOKUP = "dblookup";
    /**
     * Target through which a single dblookup answer, or the timeout value, arrives.
     */
    private static final String DBCACHE_TARGET_SET_DB_LOOKUP = "setlookupanswer";

    /**
     * Prefix of condition actions answered from the local SQLite file instead of the server.
     */
    private static final String DBCACHE_MACRO_KWP_LOCAL_LOOKUP = "local_lookup";
    /**
     * Also a prefix of "dblookupexists", so a startsWith check on this name matches both actions.
     */
    private static final String DBCACHE_MACRO_DB_LOOKUP = "dblookup";
    private static final String DBCACHE_MACRO_DB_LOOKUP_EXISTS = "dblookupexists";
    private static final String DBCACHE_MACRO_DB_READ = "db_read";
    /**
     * The exists form is tested before "offlinedblookup" in compassResolveFunction, so the more
     * specific name is matched first.
     */
    private static final String DBCACHE_MACRO_DB_LOOKUP_EXISTS_OFFLINE = "offlinedblookupexists";
    private static final String DBCACHE_MACRO_DB_LOOKUP_OFFLINE = "offlinedblookup";

    /**
     * Cache markers stored as String values in place of a column list;
     * setBarcodeLookupVariablesFromCachedAnswer maps offline to flag 2 and timeout to flag 3.
     */
    private static final String DBCACHE_KWP_TIMEOUT = "kwptimeout";
    private static final String DBCACHE_KWP_OFFLINE = "kwpoffline";
    private static final String DBCACHE_KWP_NOT_FOUND = "kwpnotfound";
    private static final String DBCACHE_KWP_STARTS_WITH_2 = "kwpstartswith2";

    /**
     * Default sentinel answers of a dblookup; each database element can override them through the
     * online_* attributes.
     */
    private static final String DBCACHE_TIMEOUT = "-1";
    private static final String DBCACHE_USER_CANCEL = "-2";
    private static final String DBCACHE_NOT_FOUND = "0";

    /**
     * Each output variable gets a status flag variable with this prefix, e.g. column "price" gets
     * its flag in "r_price".
     */
    private static final String DBCACHE_KWP_RESULT_VAR_PREFIX = "r_";

    /**
     * Attribute names read from the survey's <database> elements by setConstantsFromDBXml.
     */
    public static final String DB_XML_DB_ONLINE_TIMEOUT = "online_timeout";
    public static final String DB_XML_DB_ONLINE_NOT_FOUND_VALUE = "online_notfound_value";
    public static final String DB_XML_DB_ONLINE_TIMEOUT_VALUE = "online_timeout_value";
    public static final String DB_XML_DB_ONLINE_CANCEL_VALUE = "online_usercancel_value";

    /**
     * Section property names; only the exact string "1" counts as enabled.
     */
    private static final String SETTINGS_XML_TIMEOUT = "barcode_lookup_online_timeout";
    private static final String SETTINGS_XML_ENABLED = "barcode_lookup_enabled";
    private static final String SETTINGS_XML_WRITE_ENABLED = "barcode_write_enabled";

    /**
     * Seconds, multiplied by 1000 when the timer is scheduled.
     */
    private static final int DEFAULT_QUERY_TIMEOUT = 10;


    /**
     * Timeout in seconds for the next scheduled lookup; overwritten by isBarcodeLookupEnabled and
     * setConstantsFromDBXml, and read when scheduleTimeout runs.
     */
    private int timeout;
    /**
     * Sentinel values compared against cached dblookup answers; resetConstants restores the
     * defaults before a database's own values are loaded.
     */
    private String timeoutVal;
    private String notFoundVal;
    private String userCancelVal;

    /**
     * Helper last opened by getDBValueForColumn; lifecycle hooks and destroyPlugin destroy it
     * again.
     */
    private AndroidSqliteDBHelper currentDbHelper  ;

    /**
     * Keys are server macro strings, or the hash code as decimal text for db_write. Values are a
     * String (an answer or a marker) or a List<String> with one entry per output column.
     */
    private Map<String, Object> cachedLookups;

    private ReactorController reactorController;
    /**
     * The one pending server request; starting a new one cancels and replaces it, so at most one
     * answer is awaited at a time.
     */
    private RunningDBLookUpInstance currentLookup;

    private String DEBUG_PREFIX="LSDBCache-";

    /**
     * Replaced by a new helper on each clicker store or delete hook, and created lazily in
     * fetchDataFromClickerDB.
     */
    private ClickerSQLiteHelper clickerDB;


    @Override
    public void initPlugin(Re4ctorApplication aApplication) {
        // Registering as a section listener lets this plugin receive the answer targets handled in
        // invokeTarget.
        reactorController = aApplication.getController();
        reactorController.registerSectionListener(this);
        cachedLookups = new HashMap<String,Object>();
        currentLookup = null;
        resetConstants();
        timeout = DEFAULT_QUERY_TIMEOUT;

    }

    /**
     * Reads the enable flag and, as a side effect, refreshes the timeout field from the section
     * property. An unparseable timeout such as "abc" falls back to 10 seconds, while a missing one
     * leaves the current value. A NullPointerException, e.g. from a missing section, makes the
     * result false.
     */
    private boolean isBarcodeLookupEnabled(SurveyInstance csi)
    {

        try{
            String timeoutString = csi.getSection().getPropertyValue(SETTINGS_XML_TIMEOUT);
            String enabledString = csi.getSection().getPropertyValue(SETTINGS_XML_ENABLED);

            if(timeoutString!=null)
            {
                try{
                    timeout = Integer.parseInt(timeoutString);
                } catch (Exception e)
                {
                    timeout = DEFAULT_QUERY_TIMEOUT;
                }
            }

            if("1".equals(enabledString))
            {
                return true;
            } else {
                return false;
            }




        } catch (NullPointerException e)
        {
            return false;
        }

    }

    /**
     * Writes need both the lookup flag and the write flag set to "1"; the lookup check also
     * refreshes the timeout.
     */
    private boolean isBarcodeWriteEnabled(SurveyInstance csi)
    {
        if (!isBarcodeLookupEnabled(csi))
        {
            return false;
        }

        String enabledString = csi.getSection().getPropertyValue(SETTINGS_XML_WRITE_ENABLED);
        if(enabledString==null || !"1".equals(enabledString))
        {
            return false;

        } else {
            return true;
        }


    }

    /**
     * Loads the per-database sentinel values and timeout. If no element has that name, the current
     * values stay, which is why callers run resetConstants first. A timeout attribute of exactly
     * -1 keeps the current timeout; a missing one gives 10.
     */
    private void setConstantsFromDBXml(SurveyInstance csi,String dbName)
    {

        BinaryXmlElement dbElement = getDatabaseXmlFromSurvey(csi.getSurveyObject().getSurveyXml(), dbName);

        if(dbElement==null) return;

        String onlineNotFoundValue = dbElement.getAttribute(DB_XML_DB_ONLINE_NOT_FOUND_VALUE,DBCACHE_NOT_FOUND);
        String onlineCancelValue = dbElement.getAttribute(DB_XML_DB_ONLINE_CANCEL_VALUE,DBCACHE_USER_CANCEL);
        String onlineTimeoutValue = dbElement.getAttribute(DB_XML_DB_ONLINE_TIMEOUT_VALUE,DBCACHE_TIMEOUT);
        int onlineTimeout = dbElement.getIntAttribute(DB_XML_DB_ONLINE_TIMEOUT, DEFAULT_QUERY_TIMEOUT);

        if(onlineNotFoundValue!=null)
        {
            notFoundVal = onlineNotFoundValue;
        }

        if(onlineCancelValue!=null)
        {
            userCancelVal= onlineCancelValue ;
        }

        if(onlineTimeoutValue!=null)
        {
            timeoutVal = onlineTimeoutValue;
        }

        if(onlineTimeout!=-1)
        {
            timeout = onlineTimeout ;
        }


    }



    @Override
    public void destroyPlugin() {
        if(currentDbHelper!=null)
        {
            currentDbHelper.destroyDb();
        }
        if(currentLookup!=null)
        {
            currentLookup.cancelTimer();
            currentLookup = null;
        }
        super.destroyPlugin();
    }

    @Override
    public boolean invokeTarget(ReactorSection aSection, UserInterface aUI, String aTarget) {
        if(Script.isMacro(aTarget, DBCACHE_TARGET_SET_BARCODE_LOOKUP))
        {
            // The first parameter is the cache key of the lookup being answered: the macro string
            // for barcode lookups, or the hash code text for db_write.
            String query = Script.getFirstParameter(aTarget);

            List<String> results = null;
            String targetString = null;

            String secondParam = Script.getSecondParameter(aTarget);

            // Unless the second parameter is the timeout marker, every parameter from index 1 on
            // becomes one answer. Example: setbarcodelookup(key,'A','O''Brien') gives ["A",
            // "O'Brien"].
            if(!DBCACHE_KWP_TIMEOUT.equals(secondParam)) {

                results = new ArrayList<String>();
                int parameterIndex = 1;
                String result;
                while ((result = Script.getParameter(aTarget,parameterIndex++)) != null) {
                    String resultQuoteless = removeStartAndEndQuotationMarks(result);
                    if(resultQuoteless.indexOf("''")>=0){
                        //undo the doubled single quotes of the escaped answer
                        resultQuoteless = resultQuoteless.replace("''","'");
                    }
                    results.add(resultQuoteless);
                }

            } else  {
                targetString = DBCACHE_KWP_TIMEOUT;
            }

            // For a db_write answer the key sits in the third parameter; it becomes the query and
            // is removed so only answers remain in the list.
            if(Script.isMacro(query, DBCACHE_MACRO_DB_WRITE))
            {
                //extract the clean query from db_write query
                if(results!=null && results.size()>=2)
                {
                    query = removeStartAndEndQuotationMarks(results.get(1));
                    results.remove(1);

                }
            }

            // Only an answer for the pending lookup's key is used. Late answers for a cancelled or
            // replaced lookup fall through, and the target still returns true.
            if (currentLookup!=null && currentLookup.getLastQuery().equals(query)) {
                if(isBarcodeLookupEnabled(currentLookup.getCsi()))
                {
                    Console.println(DEBUG_PREFIX+aTarget+ " invoked "+currentLookup.lastQuery+ " is last query");
                    if(targetString!=null)
                    {
                        // A timeout is cached as the marker string, any other answer as the list,
                        // so the re-evaluated condition finds it in the cache.
                        cachedLookups.put(currentLookup.getLastQuery(),targetString);
                    }
                    else if (results!=null)
                    {
                        cachedLookups.put(currentLookup.getLastQuery(), results);
                    }

                    boolean isPrecondition;
                    boolean isPostcondition;
                    // The hook properties saved with the lookup decide how to resume. Unboxing a
                    // missing "precondition" or "postcondition" throws NullPointerException, and
                    // then "is_postcondition" alone decides, with precondition as its opposite, so
                    // the map needs either both keys or is_postcondition.
                    try
                    {
                        isPrecondition = (Boolean) currentLookup.getLastData().get("precondition");
                        isPostcondition = (Boolean) currentLookup.getLastData().get("postcondition");
                    }
                    catch (NullPointerException e )
                    {
                        isPostcondition = (Boolean) currentLookup.getLastData().get("is_postcondition");
                        isPrecondition = !isPostcondition;
                    }
                    int condition_index;

                    // Stopping the timer here keeps the timeout task from delivering a second
                    // answer for the same key; cancelTimer also lets the UI close again.
                    if (currentLookup!=null && currentLookup.getLastQuery().equals(query)) {
                        Console.println(DEBUG_PREFIX+ " resetting currentlookup");
                        currentLookup.cancelTimer();
                    }
                    // Clears the loading state that requestLookupFromServer switched on.
                    reactorController.uiController.setLoading(false, aUI);

                    // The index of the condition that paused the survey, taken from the original
                    // hook properties; it must be an Integer for the cast.
                    condition_index =  (Integer)currentLookup.lastData.get("condition_index");

                    // A paused precondition resumes by re-entering the paused item from that
                    // condition index with the saved folder, item index and loop state.
                    if (isPrecondition)
                    {
                        Console.println(DEBUG_PREFIX+" re-evaluate preconditions");
                        currentLookup.csi.preConditionIndex = condition_index;
                        SurveyInstance lookupCsi = currentLookup.getCsi();
                        SurveyInstance.QuestionInstance qi = lookupCsi.gotoItem(lookupCsi.pausedCurrentFolder,lookupCsi.pausedItemIndex,lookupCsi.pausedLoopState);

                        // A null question means no item was shown. If the survey is finished it is
                        // closed: running flag off, handler notified, checkpoint invalidated,
                        // entry marked complete and the end target invoked.
                        if(qi == null){
                            //reached end of survey
                            if(lookupCsi.surveyFinished){
                                Console.println("Reached end of survey, invoking end target");
                                lookupCsi.surveyRunning = false;
                                lookupCsi.getSurveyHandler().surveyFinished(aSection,lookupCsi);

                                lookupCsi.invalidateCheckpoint();
                                lookupCsi.setEntryType("complete");
                                aSection.invokeTarget(lookupCsi.getSurveyObject().getEndTarget());
                            } else {
                                Console.println("No new question invoked but survey not finished, hopefully a post condition has jumped to another question.");
                            }
                        }
                        else {
                            lookupCsi.getSurveyHandler().invokeSurveyItem(lookupCsi, qi, "next" );
                        }

                    } else {
                        // A paused postcondition clears the paused question and continues forward
                        // from the stored condition index.
                        if(isPostcondition)
                        {
                            Console.println(DEBUG_PREFIX+ " re-evaluate postconditions");
                            currentLookup.getCsi().pausedQuestionInstance = null;
                            currentLookup.getCsi().postConditionIndex = condition_index;

                            currentLookup.getCsi().getSurveyHandler().gotoNext(aUI, aSection);

                        }
                    }

                    // Cleared only if it is still the same lookup, so a lookup started or
                    // cancelled during the resumed evaluation is left alone.
                    if(currentLookup!=null && currentLookup.getLastQuery().equals(query))
                    {
                        currentLookup = null;
                    }
                }


            }
            return true;
        }
        else if (Script.isMacro(aTarget, DBCACHE_TARGET_SET_DB_LOOKUP))
        {
            String query = Script.getFirstParameter(aTarget);
            String result = Script.getSecondParameter(aTarget);

            if (currentLookup!=null && currentLookup.getLastQuery().equals(query)) {

                Console.println(DEBUG_PREFIX+aTarget+ " invoked "+currentLookup.lastQuery+ " is last query");

                cachedLookups.put(currentLookup.getLastQuery(), result);

                boolean isPrecondition;
                boolean isPostcondition;
                try
                {
                    isPrecondition = (Boolean) currentLookup.getLastData().get("precondition");
                    isPostcondition = (Boolean) currentLookup.getLastData().get("postcondition");
                }
                catch (NullPointerException e )
                {
                    isPostcondition = (Boolean) currentLookup.getLastData().get("is_postcondition");
                    isPrecondition = !isPostcondition;
                }
                int condition_index;

                if (currentLookup!=null && currentLookup.getLastQuery().equals(query)) {
                    Console.println(DEBUG_PREFIX+ " resetting currentlookup");
                    currentLookup.cancelTimer();
                }
                reactorController.uiController.setLoading(false,aUI);

                condition_index =  (Integer)currentLookup.lastData.get("condition_index");

                if (isPrecondition)
                {
                    Console.println(DEBUG_PREFIX+" re-evaluate preconditions");
                    currentLookup.csi.preConditionIndex = condition_index;
                    SurveyInstance.QuestionInstance qi = currentLookup.getCsi().gotoItem(currentLookup.getCsi().pausedCurrentFolder,currentLookup.getCsi().pausedItemIndex,currentLookup.getCsi().pausedLoopState);

                    if(qi == null){
                        //reached end of survey
                        if(currentLookup.getCsi().surveyFinished){
                            Console.println("Reached end of survey, invoking end target");
                            currentLookup.getCsi().surveyRunning = false;
                            currentLookup.getCsi().getSurveyHandler().surveyFinished(aSection,currentLookup.getCsi());

                            currentLookup.getCsi().invalidateCheckpoint();
                            currentLookup.getCsi().setEntryType("complete");
                            aSection.invokeTarget(currentLookup.getCsi().getSurveyObject().getEndTarget());
                        } else {
                            Console.println("No new question invoked but survey not finished, hopefully a post condition has jumped to another question.");
                        }
                    }
                    else {
                        currentLookup.getCsi().getSurveyHandler().invokeSurveyItem(currentLookup.getCsi(), qi, "next" );
                    }

                } else {
                    if(isPostcondition)
                    {
                        Console.println(DEBUG_PREFIX+ " re-evaluate postconditions");
                        currentLookup.getCsi().pausedQuestionInstance = null;
                        currentLookup.getCsi().postConditionIndex = condition_index;

                        currentLookup.getCsi().getSurveyHandler().gotoNext(aUI, aSection);

                    }
                }

                if(currentLookup!=null && currentLookup.getLastQuery().equals(query))
                {
                    currentLookup = null;
                }


            }

            return true;

        }


        return false;
    }

    @Override
    public void handleHook(String aName, Map<String, Object> aProperties) {

        // Clearing the cache and the pending lookup here means an answer arriving later no longer
        // matches and is ignored by invokeTarget.
        if ("compassSurveyFinished".equals(aName) || "compassSurveyQuit".equals(aName) || "compassSurveyPause".equals(aName) ) {
            //survey ended - remove cached values and stop a running lookup
            if(currentDbHelper!=null)
            {
                currentDbHelper.destroyDb();
            }
            cachedLookups = new HashMap<String,Object>();

            if(currentLookup!=null)
            {
                currentLookup.cancelTimer();
                currentLookup = null;
            }


        } else if ("compassSurveyStarted".equals(aName)) {
            // For each active database (active defaults to true here) with a non-empty
            // last_updated_at, the value is stored in "<name>_updated_at", e.g.
            // products_updated_at. The cache is cleared but a pending lookup is not cancelled.
            SurveyInstance csi = (SurveyInstance) aProperties.get("survey_instance");
            for (BinaryXmlElement dbElement : csi.getSurveyObject().getSurveyXml().getSubElements("database")) {
                if(dbElement.getBooleanAttribute("active", true) ) {
                    String lastUpdatedAt = dbElement.getAttribute("last_updated_at", "");
                    String dbName = dbElement.getAttribute("name", "unknown");
                    if(!"".equals(lastUpdatedAt)) {
                        csi.setVariable(dbName + "_updated_at", lastUpdatedAt, false);
                    }
                }
            }
            if(currentDbHelper!=null)
            {
                currentDbHelper.destroyDb();
            }
            cachedLookups = new HashMap<String,Object>();


        } else if ("compassStoreClickerDataToSQLite".equals(aName))
        {
            if(aProperties.get("clicker_barcodes")!=null) {
                // An empty or null list counts as failure; an empty return_value means success,
                // any other text is the error message.
                List < ClickerBarcode > newBarcodes = (List) aProperties.get("clicker_barcodes");
                SurveyInstance csi = (SurveyInstance) aProperties.get("survey_instance");
                String objectId = "";
                if (csi != null && csi.getSurveyObject() != null) {
                    objectId = csi.getSurveyObject().getObjectId();

                }

                this.clickerDB = new ClickerSQLiteHelper(ReactorController.reactorController.getRootActivity(), objectId);

                boolean success = newBarcodes!=null && newBarcodes.size()>0 && clickerDB.addBarcodes(newBarcodes);

                if (success) {
                    aProperties.put("return_value", "");
                } else {
                    aProperties.put("return_value", "Error storing barcodes");
                }
            } else {
                aProperties.put("return_value", "Missing barcodes");
            }
        } else if("compassDeleteClickerDataFromSQLite".equals(aName))
        {
            // The id "all_barcodes()", in any case, deletes every row. Any other id is parsed as
            // an int, so a non-numeric or null id throws NumberFormatException.
            String rowId = (String) aProperties.get("clicker_id");
            SurveyInstance csi = (SurveyInstance) aProperties.get("survey_instance");
            String objectId = "";
            if(csi!=null && csi.getSurveyObject()!=null)
            {
                objectId = csi.getSurveyObject().getObjectId();

            }

            this.clickerDB = new ClickerSQLiteHelper(ReactorController.reactorController.getRootActivity(),objectId);
            boolean success;
            if ("all_barcodes()".equalsIgnoreCase(rowId))
            {
                //delete all barcodes
                success = clickerDB.deleteAllBarcodes();
            } else {
                success = clickerDB.deleteBarcode(Integer.parseInt(rowId));
            }

            if(success)
            {
                aProperties.put("return_value", "");
            } else {
                aProperties.put("return_value", "Clicker: Could not delete row with id "+rowId);
            }

        }
        //barcode lookups, db writes, local lookups and db lookups used in conditions
        else if ("compassEvaluateConditions".equals(aName)) {

            // The whole condition text, e.g. barcode_lookup(products,code,name,price); its prefix
            // selects the branch below.
            String action = (String) aProperties.get("if_attrib");
            SurveyInstance  csi = (SurveyInstance) aProperties.get("survey_instance");

            Console.println(DEBUG_PREFIX + " compassEvaluateConditions action " + action);

            // Barcode lookups, db reads and db writes share the server path. db_read is rewritten
            // to barcode_lookup with cacheAnswer false, and db_write also has cacheAnswer false,
            // so their answers are used once.
            if(action.startsWith(DBCACHE_MACRO_KWP_BARCODE_LOOKUP) || action.startsWith(DBCACHE_MACRO_DB_WRITE) || action.startsWith(DBCACHE_MACRO_DB_READ))
            {
                if(isBarcodeLookupEnabled(csi))
                {
                    boolean cacheAnswer = !action.startsWith(DBCACHE_MACRO_DB_WRITE);
                    if(action.startsWith(DBCACHE_MACRO_DB_READ)){
                        action = action.replace(DBCACHE_MACRO_DB_READ,DBCACHE_MACRO_KWP_BARCODE_LOOKUP);
                        cacheAnswer = false;
                    }
                    // The database name and the input are resolved as expressions or variables;
                    // output column names are not resolved.
                    String dbName = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(action));
                    String input = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(action));

                    String lookup = null;
                    String cachedLookupKey = null;

                    List<String> outputColumns = new ArrayList<String>();

                    // Example: barcode_lookup(products,code,name,price) with code 123 gives
                    // columns [name, price] and the key __barcode_lookup(products,123,name,price).
                    if (action.startsWith(DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
                        outputColumns = parseVariablesFomBarcodeLookup(action, csi);
                        lookup = createServerMacroForBarcodeLookup(dbName,input,outputColumns);
                        cachedLookupKey = lookup;
                    } else if ( action.startsWith(DBCACHE_MACRO_DB_WRITE)){
                        // A write gets one output variable "<db>_result". Its key is the hash code
                        // of the write macro, which matches what the timeout task and invokeTarget
                        // use. With writes disabled the hook returns without a return_value.
                        if(isBarcodeWriteEnabled(csi))
                        {
                            outputColumns.add(dbName + "_result");
                            lookup = createServerMacroForDbWrite(dbName,input,parseVariablesForDbWrite(action,csi), csi);
                            cachedLookupKey = lookup.hashCode()+"";
                        } else {
                            return;
                        }
                    }

                    // Offline, the key is marked kwpoffline so the cache branch answers at once
                    // with flag 2; once online again a stale offline marker is removed so a real
                    // request is sent.
                    doBarcodelookupPreCheck(input,cachedLookupKey);

                    Object cachedData = cachedLookups.get(cachedLookupKey);


                    // On a hit the variables are set, and a timeout marker is dropped so the next
                    // evaluation asks the server again.
                    if (cachedData != null) {
                        Console.println(DEBUG_PREFIX+" found answer from cahce " + cachedData);
                        setBarcodeLookupVariablesFromCachedAnswer(csi,outputColumns,cachedData,input,dbName);
                        resetTimeoutFlag(cachedLookupKey);
                        // When this runs during the re-evaluation started by invokeTarget,
                        // currentLookup is still the answered lookup. A db_read or db_write answer
                        // is then removed and its lookup cancelled.
                        if(currentLookup!=null && !currentLookup.isCacheAnswer())
                        {
                            resetCachedData(cachedLookupKey);
                        }

                        // An empty return_value marks the lookup as answered, unlike the "null"
                        // set by requestLookupFromServer on a miss.
                        aProperties.put("return_value", "");
                    } else {
                        requestLookupFromServer(aProperties,lookup,cachedLookupKey,dbName,csi, cacheAnswer);
                    }

                }
            }

            // Reads the survey's local SQLite file; no server request and no cache are involved.
            if(action.startsWith(DBCACHE_MACRO_KWP_LOCAL_LOOKUP))
            {
                String surveyId = csi.getSurveyObject().getSurveyId();

                String dbName = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(action));
                String input = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(action));

                List<String> outputColumns;

                outputColumns = parseVariablesFomBarcodeLookup(action,csi);

                // The clicker case is checked before the enable flag, so nextbarcode() on a
                // database whose name starts with clickerdb works even with lookups disabled, and
                // its error text becomes the return_value.
                if(isDatabaseClicker(dbName) && "nextbarcode()".equalsIgnoreCase(input))
                {
                    String retValue = fetchDataFromClickerDB(csi,outputColumns);
                    aProperties.put("return_value",retValue);

                    return;
                }
                else if(!isBarcodeLookupEnabled(csi))
                {
                    return;
                }

                // Each output column is read with its own query against the index column, and its
                // flag is set from whether a value came back.
                for(String column : outputColumns){

                    String result;
                    result = getDBValueForColumn(csi, surveyId, input, column, dbName);

                    setLocalLookupVariableFromAnswer(csi,input,result,column);
                }
                aProperties.put("return_value","");


            }

            // Also matches dblookupexists, which parseDBLookupFromString rewrites to dblookup.
            // Example: dblookupexists(code,name,products) becomes a key such as
            // __dblookup(123,name,products) once the parameters are resolved.
            if(action.startsWith(DBCACHE_MACRO_DB_LOOKUP))
            {

                String lookup = parseVariablesForLookup(csi,parseDBLookupFromString(action));

                Object data = cachedLookups.get(lookup);
                String value = null;

                // Only String entries count as dblookup answers; a list stored under the same key
                // is treated as a miss.
                if (data instanceof String) {
                    value = (String) data;
                }

                String dbName = Script.getThirdParameter(lookup);

                // Restores the default sentinels and timeout, then applies the named database's
                // own values for this request.
                resetConstants();
                setConstantsFromDBXml(csi, dbName);

                // Without a third parameter there is no database, so "0" is cached and returned
                // without asking the server.
                if(dbName==null)
                {
                    cachedLookups.put(lookup,"0");
                    aProperties.put("return_value", "0");
                    return;
                }


                if (value!=null) {
                    Console.println(DEBUG_PREFIX+" found answer from cahce " + value);
                    aProperties.put("return_value", value);
                } else {
                    requestLookupFromServer(aProperties,lookup,lookup,dbName,csi, true);
                }


            }

        } else if ("compassRunConditionAction".equals(aName)) {

            // Same lookup flow as compassEvaluateConditions, but the result is also reported as
            // return_action: "continue" on a cache hit, "null" while the server is asked.
            String action = (String) aProperties.get("action");
            SurveyInstance  csi = (SurveyInstance) aProperties.get("survey_instance");

            Console.println(DEBUG_PREFIX + " compassRunConditionAction action " + action);

            if(action.startsWith(DBCACHE_MACRO_KWP_BARCODE_LOOKUP) || action.startsWith(DBCACHE_MACRO_DB_WRITE) || action.startsWith(DBCACHE_MACRO_DB_READ))
            {
                if(isBarcodeLookupEnabled(csi))
                {
                    boolean cacheAnswer = !action.startsWith(DBCACHE_MACRO_DB_WRITE);
                    if(action.startsWith(DBCACHE_MACRO_DB_READ)){
                        action = action.replace(DBCACHE_MACRO_DB_READ,DBCACHE_MACRO_KWP_BARCODE_LOOKUP);
                        cacheAnswer = false;
                    }
                    String dbName = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(action));
                    String input = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(action));

                    String lookup = null;
                    String cachedLookupKey = null;

                    List<String> outputColumns = new ArrayList<String>();

                    if (action.startsWith(DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
                        outputColumns = parseVariablesFomBarcodeLookup(action, csi);
                        lookup = createServerMacroForBarcodeLookup(dbName,input,outputColumns);
                        cachedLookupKey = lookup;
                    } else if ( action.startsWith(DBCACHE_MACRO_DB_WRITE)){
                        if(isBarcodeWriteEnabled(csi))
                        {
                            outputColumns.add(dbName + "_result");
                            lookup = createServerMacroForDbWrite(dbName,input,parseVariablesForDbWrite(action,csi), csi);
                            cachedLookupKey = lookup.hashCode()+"";
                        } else {
                            return;
                        }
                    }

                    doBarcodelookupPreCheck(input,cachedLookupKey);

                    Object cachedData = cachedLookups.get(cachedLookupKey);


                    if (cachedData != null) {
                        Console.println(DEBUG_PREFIX+" found answer from cahce " + cachedData);
                        setBarcodeLookupVariablesFromCachedAnswer(csi,outputColumns,cachedData,input,dbName);
                        resetTimeoutFlag(cachedLookupKey);
                        if(currentLookup!=null && !currentLookup.isCacheAnswer())
                        {
                            resetCachedData(cachedLookupKey);
                        }
                        aProperties.put("return_action", "continue");
                    } else {
                        requestLookupFromServer(aProperties,lookup,cachedLookupKey,dbName,csi, cacheAnswer);
                        aProperties.put("return_action","null");
                    }

                }
            }

            if(action.startsWith(DBCACHE_MACRO_KWP_LOCAL_LOOKUP))
            {
                String surveyId = csi.getSurveyObject().getSurveyId();

                String dbName = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(action));
                String input = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(action));

                List<String> outputColumns;

                outputColumns = parseVariablesFomBarcodeLookup(action,csi);

                if(isDatabaseClicker(dbName) && "nextbarcode()".equalsIgnoreCase(input))
                {
                    String retValue = fetchDataFromClickerDB(csi,outputColumns);
                    aProperties.put("return_value",retValue);

                    return;
                }
                else if(!isBarcodeLookupEnabled(csi))
                {
                    return;
                }

                for(String column : outputColumns){

                    String result;
                    result = getDBValueForColumn(csi, surveyId, input, column, dbName);

                    setLocalLookupVariableFromAnswer(csi,input,result,column);
                }
                aProperties.put("return_value","");


            }

            if(action.startsWith(DBCACHE_MACRO_DB_LOOKUP))
            {
                String lookup = parseDBLookupFromString(action);

                Object data = cachedLookups.get(lookup);
                String value = null;

                if (data instanceof String) {
                    value = (String) data;
                }
            }

        } else if ("compassResolveFunction".equals(aName)) {

            String function = (String) aProperties.get("function");
            SurveyInstance  csi = (SurveyInstance) aProperties.get("survey_instance");

            if (csi.getSurveyObject() == null) return;

            String surveyId = csi.getSurveyObject().getSurveyId();

            SurveyExpressionEvaluator.isFunction(function, "barcode_lookup");
            // Rebuilds the same key the condition path cached, by renaming the function to
            // dblookup and resolving its parameters. The result is "1" for a real answer and "0"
            // when the cached value equals any of the three sentinels.
            if(SurveyExpressionEvaluator.isFunction(function,DBCACHE_MACRO_DB_LOOKUP_EXISTS)) {


                Console.println(DEBUG_PREFIX+" compassResolveFunction called for "+function);

                function = function.replace(DBCACHE_MACRO_DB_LOOKUP_EXISTS,DBCACHE_SERVER_MACRO_DB_LOOKUP);
                function = parseVariablesForLookup(csi,function);

                Console.println(DEBUG_PREFIX+" finding "+function+" from cache");

                Object data = cachedLookups.get(function);
                String value = null;

                if (data instanceof String) {
                    value = (String) data;
                }

                Console.println(DEBUG_PREFIX+value + " found from cache");

                // A missing answer only logs; no "value" is put into the properties.
                if(value==null)
                {
                    Console.println("ERROR the db lokoup should have returned something by now\ufffd!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                else if (value.equals(notFoundVal) ||  value.equals(timeoutVal) || value.equals(userCancelVal))
                {
                    Console.println(DEBUG_PREFIX+"dblookupexists returned 0");
                    aProperties.put("value", csi.expressionEvaluator.new OperandValue(Script.unquoteString(DBCACHE_NOT_FOUND)));
                }
                else
                {
                    Console.println(DEBUG_PREFIX+"dblookupexists returned 1");
                    aProperties.put("value", csi.expressionEvaluator.new OperandValue(Script.unquoteString("1")));
                }

            } else if(SurveyExpressionEvaluator.isFunction(function,DBCACHE_MACRO_DB_LOOKUP)) {

                Console.println(DEBUG_PREFIX + " compassResolveFunction called for " + function);
                Console.println(DEBUG_PREFIX + " compassResolveFunction dblookup NOT IMPLEMENTED");
                Object data = cachedLookups.get(function);

                String value = null;

                if (data instanceof String) {
                    value = (String) data;
                }

                Console.println(DEBUG_PREFIX+value + " found from cache");

                if(value==null)
                {
                    Console.println("ERROR the db lokoup should have returned something by now");
                }
                else if (value.equals(notFoundVal) ||  value.equals(timeoutVal) || value.equals(userCancelVal))
                {
                    Console.println(DEBUG_PREFIX+"dblookupexists returned NOT FOUND");
                    aProperties.put("value", csi.expressionEvaluator.new OperandValue(Script.unquoteString(DBCACHE_NOT_FOUND)));
                }
                else
                {
                    Console.println(DEBUG_PREFIX+"dblookupexists returned value");
                    aProperties.put("value", csi.expressionEvaluator.new OperandValue(Script.unquoteString(value)));
                }

            } else if(SurveyExpressionEvaluator.isFunction(function,DBCACHE_MACRO_DB_LOOKUP_EXISTS_OFFLINE)) {


                String id = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
                String column = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
                String dbName = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));

                String result = getDBValueForColumn(csi, surveyId, id, column, dbName);

                aProperties.put("value", csi.expressionEvaluator.new OperandValue(result!=null ? "1":DBCACHE_NOT_FOUND));
            } else if(SurveyExpressionEvaluator.isFunction(function,DBCACHE_MACRO_DB_LOOKUP_OFFLINE)) {

                String id = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getFirstParameter(function));
                String column = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getSecondParameter(function));
                String dbName = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(Script.getThirdParameter(function));

                String result;

                result =  getDBValueForColumn(csi, surveyId, id, column, dbName);

                aProperties.put("value", csi.expressionEvaluator.new OperandValue(Script.unquoteString(result != null ? result : "")));


            }
        }

        return;
    }

    /**
     * Drops one cache entry and cancels the pending lookup, whichever key that lookup was waiting
     * for.
     */
    private void resetCachedData(String cachedLookupKey)
    {
        cachedLookups.remove(cachedLookupKey);
        if(currentLookup!=null)
        {
            Console.println( DEBUG_PREFIX +" canceling old lookup");
            currentLookup.cancelTimer();
            currentLookup = null;
        }
    }

    /**
     * Any database whose name starts with "clickerdb" is treated as the clicker store.
     */
    private boolean isDatabaseClicker(String dbName)
    {
        if(dbName.startsWith("clickerdb"))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills output columns in order with the row id, the barcode and, if a third column is given,
     * the timestamp; further columns are ignored. Fewer than two columns returns "Variables
     * missing", otherwise "".
     */
    private String fetchDataFromClickerDB(SurveyInstance csi, List<String> outputColumns)
    {
        String result = "";
        if(outputColumns==null || outputColumns.size() < 2)
        {
            return "Variables missing";
        }

        // Opened lazily with the survey's object id, or "" when there is no survey object, the
        // same way the clicker hooks do.
        if(this.clickerDB==null)
        {
            String objectId = "";
            if(csi!=null && csi.getSurveyObject()!=null)
            {
                objectId = csi.getSurveyObject().getObjectId();
            }
            this.clickerDB = new ClickerSQLiteHelper(ReactorController.reactorController.getRootActivity(),objectId);
        }

        ClickerBarcode firstBarcode = this.clickerDB.getOneBarcode();

        // With no stored barcode every value is "" and every flag is "0"; otherwise each flag is
        // "1".
        if(firstBarcode==null)
        {
            csi.setVariable(outputColumns.get(0),"",false);
            csi.setVariable(outputColumns.get(1),"",false);
            csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX+outputColumns.get(0),"0",false);
            csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX+outputColumns.get(1),"0",false);

            if(outputColumns.size()==3)
            {
                csi.setVariable(outputColumns.get(2),"",false);
                csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX+outputColumns.get(2),"0",false);
            }

        } else {
            csi.setVariable(outputColumns.get(0),firstBarcode.getId()+"",false);
            csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX+outputColumns.get(0),"1",false);
            csi.setVariable(outputColumns.get(1),firstBarcode.getBarcode(),false);
            csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX+outputColumns.get(1),"1",false);

            if(outputColumns.size()==3)
            {
                csi.setVariable(outputColumns.get(2),Long.toString(firstBarcode.getTimestamp()),false);
                csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX+outputColumns.get(2),"1",false);
            }

        }

        return result;
    }

    /**
     * A timeout marker is used once: after its flag has been set it is removed so a later
     * evaluation asks the server again instead of repeating the timeout.
     */
    private void resetTimeoutFlag(String cachedLookupKey)
    {
        Object data = cachedLookups.get(cachedLookupKey);
        if(data!=null && data instanceof String && DBCACHE_KWP_TIMEOUT.equals((String)data) )
        {
            cachedLookups.remove(cachedLookupKey);
        }
    }

    /**
     * The input parameter is not read; only connectivity and the existing cache entry decide what
     * happens.
     */
    private void doBarcodelookupPreCheck(String input, String cachedLookupKey)
    {
        if(!reactorController.isConnected())
        {
            this.cachedLookups.put(cachedLookupKey,DBCACHE_KWP_OFFLINE);
        } else {
            Object data = cachedLookups.get(cachedLookupKey);
            if(data!=null && data instanceof String && DBCACHE_KWP_OFFLINE.equals((String)data) )
            {
                cachedLookups.remove(cachedLookupKey);
            }
        }

    }

    /**
     * Maps a cached answer to output variables and their r_ flag variables. A String is a marker
     * and gives one flag for all columns, while a List holds one value per column.
     */
    private void setBarcodeLookupVariablesFromCachedAnswer(SurveyInstance csi, List<String> outputColumns, Object cachedData, String input, String dbName){
        if (cachedData instanceof String) {

            String cachedString = (String) cachedData;
            // Every branch below overwrites this value: offline gives 2, timeout gives 3,
            // not-found with a matching input gives 4, and any other string gives -1.
            String flag = "4";
            if (DBCACHE_KWP_OFFLINE.equals(cachedString)) {
                flag = "2";
            }
            else if (DBCACHE_KWP_TIMEOUT.equals(cachedString)){
                flag = "3";
            } else if (DBCACHE_KWP_NOT_FOUND.equals(cachedString) && input != null &&
                    (( (input.startsWith("2") && ( input.length() >= 12 && input.length() <= 13 ) ) || (input.startsWith("02") && input.length() == 14 )) )) {
                flag = "4";
            }
            else {
                flag = "-1";
            }

            // Only the "<db>_result" column receives the flag as its value; other columns are
            // emptied. Example: a write to "orders" that timed out sets orders_result and
            // r_orders_result to "3".
            for (int i = 0; i < outputColumns.size(); i++) {
                if (outputColumns.get(i).equals(dbName + "_result"))
                {
                    csi.setVariable(outputColumns.get(i), flag, false);
                } else {
                    csi.setVariable(outputColumns.get(i), "", false);
                }
                csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + outputColumns.get(i), flag, false);

            }
        } else if (cachedData instanceof List) {
            List<String> cachedList = (List) cachedData;

            String value;
            String flag;

            if(cachedList!=null)
            {
                // Value i belongs to column i, so a list shorter than the columns throws
                // IndexOutOfBoundsException.
                for (int i = 0; i < outputColumns.size(); i++) {

                    String column = outputColumns.get(i);
                    value = cachedList.get(i);

                    // Input "2001234567890" (13 characters, starting with 2) gives flag 4, while
                    // input "12345" gives flag 0; both empty the value.
                    if(DBCACHE_KWP_NOT_FOUND.equals(value)) //technical not found
                    {
                        //could be no result found or a input error
                        if(input != null &&
                                (( (input.startsWith("2") && ( input.length() >= 12 && input.length() <= 13 ) ) || (input.startsWith("02") && input.length() == 14 )) ))
                        { //12-13 digit code starting with 2 or 14 digit code starting with 02
                            value = "";
                            flag = "4";
                        } else {
                            //no result found
                            value = "";
                            flag = "0";
                        }

                    } else {
                        flag = "1";
                    }

                    csi.setVariable(column, value, false);
                    csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX + column, flag, false);

                }
            }


        }
    }

    /**
     * Flags: "1" when a value was found, "4" or "0" when not found (by the same 12 to 13 or 14
     * character input rule as the server path), and "-1" when the input is null, in which case the
     * variable receives the null result.
     */
    private void setLocalLookupVariableFromAnswer(SurveyInstance csi, String input, String result, String column)
    {
        String flag;
        if(input!=null && result!=null)
        {
            flag = "1";
        } else if(result==null && input!=null) { //not found

            if(
                    (( (input.startsWith("2") && ( input.length() >= 12 && input.length() <= 13 ) ) || (input.startsWith("02") && input.length() == 14 )) )
                    ) { //12-13 digit code starting with 2 or 14 digit code starting with 02
                result="";
                flag = "4";
            } else {
                result="";
                flag = "0";
            }

        } else {
            flag = "-1";
        }

        csi.setVariable(column, result, false);
        csi.setVariable(DBCACHE_KWP_RESULT_VAR_PREFIX+column, flag, false  );
    }

    /**
     * Collects the unresolved parameters from index 2 on, i.e. everything after the database name
     * and the input.
     */
    private List<String> parseVariablesFomBarcodeLookup(String action, SurveyInstance csi)
    {
        List<String> variables = new ArrayList<String>();

        int parameterIndex = 2;
        String inputName;
        while((inputName = Script.getParameter(action,parameterIndex++)) != null)
        {
            variables.add(inputName);
        }

        return variables;
    }

    /**
     * Quotes each value unless it is a dbcol(...) pair or already quoted. Example: price becomes
     * 'price', while 'x' stays as it is.
     */
    private List<String> parseVariablesForDbWrite(String action, SurveyInstance csi)
    {
        List<String> variables = new ArrayList<String>();

        int parameterIndex = 2;
        String value;
        while((value = Script.getParameter(action,parameterIndex++)) != null)
        {
            if ( !value.startsWith("dbcol(") && (value.length() < 2 || !value.startsWith("'") || !value.endsWith("'"))) {
                value = "'" + value + "'";
            }
            variables.add(value);
        }

        return variables;
    }

    /**
     * Each of the first three parameters is resolved, so two actions with different text but equal
     * resolved values share one cache key.
     */
    private String parseVariablesForLookup(SurveyInstance csi,String function)
    {
        String s1 = Script.getFirstParameter(function);
        String r1 = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(s1);

        String s2 = Script.getSecondParameter(function);
        String r2 = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(s2);

        String s3 = Script.getThirdParameter(function);
        String r3 = csi.getExpressionEvaluator().resolveFunctionOrReactorVariable(s3);

        String serverQuery = "__dblookup("+r1+","+r2+","+r3+")";

        return serverQuery;
    }

    /**
     * The trailing comma is cut before the closing parenthesis. Example: database p, input 123,
     * columns [name] gives __barcode_lookup(p,123,name). With no columns the comma after the input
     * is cut.
     */
    private String createServerMacroForBarcodeLookup(String dbName, String input, List<String> outputColumns)
    {
        String query = "__barcode_lookup(" + dbName + "," + input + ",";

        for(String column : outputColumns)
        {
            query += column +",";
        }

        query = query.substring(0,query.length()-1) + ")";

        return query;
    }

    /**
     * Each value is compiled by the section, unquoted and escaped by resolveCharacters, then
     * quoted again, so a value cannot break the macro syntax. For dbcol(name,value) only the value
     * part is processed and the column name is kept.
     */
    private String createServerMacroForDbWrite(String dbName, String input, List<String> outputColumns, SurveyInstance csi)
    {
        String query = "__db_write(" + dbName + "," + input + ",";

        for(String column : outputColumns)
        {
            if(column.startsWith("dbcol("))
            {
                //dbcol(name,value): compile and escape the value, keep the column name
                String fieldValue = removeStartAndEndQuotationMarks(csi.getSection().getCompiledText(Script.getSecondParameter(column)).toString());
                String resolvedFieldVale = resolveCharacters(fieldValue);
                String parameterResolvedName = "dbcol("+Script.getFirstParameter(column)+",'"+resolvedFieldVale+"')";



                column = parameterResolvedName;
            }
            else
            {
                column = "'" + resolveCharacters(removeStartAndEndQuotationMarks(csi.getSection().getCompiledText(column).toString())) + "'";
            }
            query += column +",";


        }

        query = query.substring(0,query.length()-1) + ")";

        return query;
    }

    /**
     * Replaces the characters of macro syntax with numeric character references, so a value cannot
     * end a parameter or a macro early, and doubles single quotes. Example: a(b)'c becomes
     * a&#40;b&#41;''c. The inserted references contain none of the replaced characters, so the
     * order of replacement does not matter.
     */
    private String resolveCharacters(String input)
    {
        String firstRound = input.replaceAll("\\{","&#123;")
                .replaceAll("\\}","&#125;")
                .replaceAll("\\(","&#40;")
                .replaceAll("\\)","&#41;")
                .replaceAll("\\[","&#91;")
                .replaceAll("]","&#93;")
                .replaceAll("<","&#60;")
                .replaceAll(">","&#62;")
                .replaceAll("\\\\","&#92;")
                .replaceAll("'","''");

        return firstRound;
    }

    /**
     * Removes one pair of surrounding single quotes, e.g. 'abc' gives abc. A lone quote is
     * returned unchanged, and null or "" gives "".
     */
    private String removeStartAndEndQuotationMarks(String input)
    {
        if(input == null || "".equals(input))
        {
            return "";
        }

        if(input.startsWith("'") && input.endsWith("'") && input.length()>1)
        {
            return input.substring(1,input.length()-1);
        }
        else
        {
            return input;
        }

    }

    /**
     * Returns the first <database> element with that exact name, or null when none matches.
     */
    private BinaryXmlElement getDatabaseXmlFromSurvey(BinaryXmlElement surveyXml, String db)
    {
        for(BinaryXmlElement dbElement : surveyXml.getSubElements("database"))
        {
            if(dbElement.getAttribute("name","").equals(db))
            {
                return dbElement;
            }
        }
        return null;
    }


    /**
     * Starts an asynchronous server request and marks the hook unanswered with return_value
     * "null"; the answer later arrives through invokeTarget.
     */
    private void requestLookupFromServer(Map<String, Object> aProperties,String lookup, String cacheKey, String dbName,SurveyInstance csi, boolean cacheAnswer)
    {
        Console.println(DEBUG_PREFIX+" no answer found in cache, querying server");

        aProperties.put("return_value", "null");


        //perform async lookup
        boolean isPrecondition;
        boolean isPostcondition;
        try
        {
            isPrecondition = (Boolean) aProperties.get("precondition");
            isPostcondition  = (Boolean) aProperties.get("postcondition");
        }
        catch (NullPointerException e )
        {
            isPostcondition = (Boolean) aProperties.get("is_postcondition");
            isPrecondition = !isPostcondition;
        }
        // A precondition remembers the active question so invokeTarget can resume it; a
        // postcondition keeps no paused question.
        if (isPrecondition)
        {
            csi.pausedQuestionInstance = csi.getActiveQuestion();
        }

        if(isPostcondition)
        {
            //remove paused for later
            csi.pausedQuestionInstance = null;
        }


        // Only one request is tracked. An older one is cancelled, and its answer is ignored when
        // it arrives because its key no longer matches.
        if (currentLookup!=null)
        {
            Console.println( DEBUG_PREFIX +" canceling old lookup");
            currentLookup.cancelTimer();
            currentLookup = null;
        }

        // The hook properties are kept as lastData because invokeTarget reads condition_index and
        // the pre/postcondition flags back from them.
        currentLookup = new RunningDBLookUpInstance(cacheKey,csi,aProperties,dbName);

        currentLookup.setCacheAnswer(cacheAnswer);
        Console.println( DEBUG_PREFIX +" setting lookup timeout");

        // Scheduled with the macro, not the key; the timeout task derives the key from it again,
        // e.g. via hashCode for a write.
        currentLookup.scheduleTimeout(lookup);


        reactorController.uiController.setLoading(true, reactorController.uiController.getCurrentViewController(), false);
        String query = null;
        // Example: key __dblookup(a,b,c) in survey S sends __msg(__dblookup(__dblookup(a,b,c),S)).
        // A barcode lookup adds ",1" when its answer is not cached, and a write adds its hash key
        // so the answer can name it.
        if (Script.isMacro(lookup, DBCACHE_SERVER_MACRO_DB_LOOKUP))
        {
            query = "__msg(__" + DBCACHE_SERVER_MACRO_DB_LOOKUP + "(" + lookup + "," + csi.getSurveyObject().getSurveyId() + "))";
        }
        if (Script.isMacro(lookup, DBCACHE_MACRO_KWP_BARCODE_LOOKUP))
        {
            query = "__msg(__" + DBCACHE_SERVER_MACRO_KWP_BARCODE_LOOKUP + "(" + lookup + "," + csi.getSurveyObject().getSurveyId() + ((!cacheAnswer)?",1":"") + "))";
        }
        if (Script.isMacro(lookup, DBCACHE_MACRO_DB_WRITE))
        {
            query = "__msg(__" + DBCACHE_MACRO_DB_WRITE + "(" + lookup + "," + csi.getSurveyObject().getSurveyId() + ","+cacheKey+"))";
        }

        if(query==null)
        {
            return;
        }

        // During a precondition the UI may not be closed until cancelTimer or the timeout task
        // allows it again.
        if (isPrecondition)
        {
            csi.getSurveyHandler().setAllowClosingUI(false);
        }
        csi.getSection().invokeTarget(query);



    }



    /**
     * Takes the text from the first "dblookup" on and renames dblookupexists to dblookup, e.g.
     * dblookupexists(a,b,c) gives dblookup(a,b,c). Callers only pass actions starting with that
     * name, so the index is 0.
     */
    private String parseDBLookupFromString(String aResult)
    {
        String lookup = aResult.substring(aResult.indexOf(DBCACHE_MACRO_DB_LOOKUP));

        Console.println(DEBUG_PREFIX+" parsed "+lookup + " from " + aResult);

        if(lookup.startsWith(DBCACHE_MACRO_DB_LOOKUP_EXISTS))
        {
            lookup = lookup.replace(DBCACHE_MACRO_DB_LOOKUP_EXISTS, DBCACHE_MACRO_DB_LOOKUP);
        }

        Console.println(DEBUG_PREFIX+" actually querying server with "+lookup);

        return lookup;


    }

    /**
     * Reads one column for the row whose index column (default "id") equals the input. Here a
     * database counts only when active is explicitly true. A null or empty dbName matches every
     * active database, and the last match wins even if it returns null. A file that cannot be
     * opened returns the result found so far.
     */
    private String getDBValueForColumn(SurveyInstance aCsi, String surveyId, String input, String columnName, String dbName) {
        AndroidSqliteDBHelper dbHelper;


        String result = null;

        for (BinaryXmlElement e : aCsi.getSurveyObject().getSurveyXml().getSubElements("database")) {
            String localDbName = e.getAttribute("name", null);
            String resourceId = e.getAttribute("resource_id", null);
            String indexColumn = e.getAttribute("index_column", "id");

            if(e.getBooleanAttribute("active",false) && (dbName==null || "".equals(dbName) || dbName.equals(localDbName)))
            {
                // The file is addressed through the __ls macro built from the survey id and the
                // database's resource id.
                String qualifiedPath = "__ls("+surveyId+","+resourceId+")";

                try {
                   dbHelper = this.currentDbHelper = new AndroidSqliteDBHelper(localDbName,indexColumn,qualifiedPath);
                } catch (FileNotFoundException ex) {
                    Console.println("Could not open lsdb file for db access",ex);
                    return result;
                } catch (DBException ex) {
                    Console.println("Could not open lsdb file for db access",ex);
                    return result;
                }

                result = dbHelper.getStringFromDBOnIndexColumnFor(input,columnName);
                currentDbHelper.destroyDb();
            }
        }
        return result;

    }

    /**
     * Restores the default sentinels and the 10-second timeout; dblookup conditions call this
     * before applying a database's own values.
     */
    private void resetConstants()
    {
        userCancelVal = DBCACHE_USER_CANCEL;
        timeoutVal = DBCACHE_TIMEOUT;
        notFoundVal = DBCACHE_NOT_FOUND;
        timeout = DEFAULT_QUERY_TIMEOUT;
    }


    /**
     * Runs on the Timer's background thread when no answer came in time. It feeds a timeout answer
     * into invokeTarget with a null UI, using the same key format the server would use.
     */
    private class ServerDbLookupRequestTask extends TimerTask {

        String lookup;

        SurveyInstance csi;
        public ServerDbLookupRequestTask (String aLookup, SurveyInstance aCsi)
        {
            this.lookup = aLookup;
            this.csi = aCsi;
        }

        @Override
        public void run() {
            Console.println(DEBUG_PREFIX + " running timeout for dblookup " + lookup);
            csi.getSurveyHandler().setAllowClosingUI(true);
            // Barcode lookups use the macro itself as key and the kwptimeout marker. Writes use
            // the macro's hash code, matching the key built in handleHook. A dblookup gets
            // setlookupanswer with the current timeout value.
            if (lookup.startsWith("__" + DBCACHE_MACRO_KWP_BARCODE_LOOKUP)) {
                invokeTarget(csi.getSection(), null, "__" + DBCACHE_TARGET_SET_BARCODE_LOOKUP + "(" + lookup + "," + DBCACHE_KWP_TIMEOUT + ")");
            } else if (lookup.startsWith("__" +DBCACHE_MACRO_DB_WRITE)){
                invokeTarget(csi.getSection(), null, "__" + DBCACHE_TARGET_SET_BARCODE_LOOKUP + "(" + lookup.hashCode() + "," + DBCACHE_KWP_TIMEOUT + ")");
            } else {
                invokeTarget(csi.getSection(), null, "__" + DBCACHE_TARGET_SET_DB_LOOKUP + "(" + lookup + "," + timeoutVal + ")");
            }

            this.cancel();
        }
    }

    /**
     * One pending server request: its cache key (not always the macro), the survey instance, the
     * original hook properties, the database name, its timer and whether the answer may stay
     * cached.
     */
    public class RunningDBLookUpInstance {
        private String lastQuery;
        private SurveyInstance csi;
        private Map<String, Object> lastData;
        private Timer timer;
        private ServerDbLookupRequestTask timerTask;

        private String currentDBName;

        /**
         * Set to false for db_read and db_write, so their cached answer is removed after one use.
         */
        private boolean cacheAnswer=true;

        public RunningDBLookUpInstance(String aLastQuery, SurveyInstance aCsi,Map<String, Object> aLastData, String aCurrentDB){
            this.lastQuery = aLastQuery;
            this.csi = aCsi;
            this.lastData = aLastData;
            this.currentDBName = aCurrentDB;

        }

        private Timer getTimer()
        {
            if(this.timer==null)
            {
                this.timer = new Timer();
            }
            return this.timer;
        }

        /**
         * Also allows closing the UI again, which requestLookupFromServer blocked for
         * preconditions. A cancelled java.util.Timer cannot take new tasks.
         */
        public void cancelTimer()
        {
            csi.getSurveyHandler().setAllowClosingUI(true);
            if (this.timerTask!=null)
            {
                this.timerTask.cancel();
            }
            if (this.timer!=null)
            {
                this.timer.cancel();
                this.timer.purge();
            }
        }

        /**
         * Cancels the timer of an earlier task before a new task is created for the lookup.
         */
        private ServerDbLookupRequestTask getNewTimerTask(String aLookup)
        {
            if (this.timerTask!=null)
            {
                this.cancelTimer();
            }
            this.timerTask = new ServerDbLookupRequestTask(aLookup,csi);
            return this.timerTask;
        }

        /**
         * The delay uses the outer timeout field at scheduling time. The long multiplication
         * avoids int overflow, e.g. 3,000,000 seconds gives 3,000,000,000 ms.
         */
        public void scheduleTimeout(String aLookup)
        {
            this.timerTask = this.getNewTimerTask(aLookup);
            this.getTimer().schedule(this.timerTask,(timeout* 1000L));

        }

        public SurveyInstance getCsi() {
            return csi;
        }

        public String getDbName() {
            return currentDBName;
        }

        public Map<String, Object> getLastData() {
            return lastData;
        }

        public String getLastQuery() {
            return lastQuery;
        }


        public boolean isCacheAnswer() {
            return cacheAnswer;
        }

        public void setCacheAnswer(boolean cacheAnswer) {
            this.cacheAnswer = cacheAnswer;
        }

        public void setCsi(SurveyInstance csi) {
            this.csi = csi;
        }

        public void setLastData(Map<String, Object> lastData) {
            this.lastData = lastData;
        }

        public void setLastQuery(String lastQuery) {
            this.lastQuery = lastQuery;
        }
    }


}
