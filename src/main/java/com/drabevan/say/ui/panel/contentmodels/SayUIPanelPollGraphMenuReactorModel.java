/*
 * Tallies stored poll answers into a PollGraph and exposes each bar as a JSON row with a label and
 * a percentage. getMenuItemList reads the first survey file listed for the "minipolls_pollgraph"
 * property and adds the answers matching the configured question id to pollGraph's barValues and
 * valueScale. It then emits one row per bar. The navigation buttons resolve their targets from the
 * graph's parallel command arrays and pass them to the ReactorSection.
 */
package com.drabevan.say.ui.panel.contentmodels;

import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelPollGraphMenuInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.PollGraph;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelPollGraphMenuReactorModel extends SayUIReactorModel implements
		SayUIPanelPollGraphMenuInterface, SayUIReactorInterface {
	
	private SayUIPanelPlugin panelPlugin;
	public JSONObject itemTargets = new JSONObject();
	public PollGraph pollGraph;

    public SayUIPanelPollGraphMenuReactorModel(ContentObject contentobject, ReactorSection reactorSection, SurveyController surveyController) {
		this.contentObject = contentobject;
        this.reactorSection = reactorSection;
        // The content object must be a PollGraph; any other type fails this cast during
        // construction.
        pollGraph = (PollGraph)contentObject;
		
		panelPlugin = (SayUIPanelPlugin)reactorSection.getReactorController().getRegisteredPlugin(SayUIPanelPlugin.class);
	}

	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	
	
	@Override
	public List<JSONObject> getMenuItemList(boolean inline) {
        
		List<JSONObject> menuList = new ArrayList<JSONObject>();
        
        String pollGraphQuestionId = contentObject.getProperty("minipolls_pollgraph_questionid");
        File polls[] = SurveyFileStore.listSurveyFiles(contentObject.getProperty("minipolls_pollgraph"));
        
        // Only polls[0] is read; when no file is listed, the bars keep their current counts.
        if(polls!=null && polls.length > 0)
        {
        	AnswerPacket pollPlayback = SurveyFileStore.loadSurvey(polls[0]);
        	if(pollPlayback.ansPackets != null)
        	{
        		 for(ReactorPacket replyPacketObj: pollPlayback.ansPackets)
                 {
                     AnswerPacket aRP = (AnswerPacket)replyPacketObj;
                     
                     
                     // Answer ids are compared ignoring case, so "Q1" matches a configured "q1".
                     if((aRP.answerId).equalsIgnoreCase(pollGraphQuestionId))
                     {
                         // same question id

                         int index = 0;
                         // A bar is counted when its label equals the answer number as text. With
                         // labels "1", "2", "3" and answerNumber 2, barValues[1] and valueScale
                         // each rise by one. Counts are added onto the values already held in
                         // pollGraph.
                         for(String s: pollGraph.barValueLabels)
                         {
                             if(s.equals(""+aRP.answerNumber))
                             {
                                 pollGraph.barValues[index]++;
                                 pollGraph.valueScale++;
                             }
                             index++;
                         }
                         for(int s: pollGraph.barValues)
                         {
                             Console.println("same value " + s);
                         }

                     }
                 }
        	}
        	
        }
		
		try {
			// With inline set, a row of type "inline" comes first and the bar rows follow it.
			if(inline)
			{
				JSONObject jso = new JSONObject();
				jso.put("type", "inline");
				menuList.add(jso);
			}
			for(int i=0; i < pollGraph.barValueLabels.length; i++)
			{
				JSONObject jso = new JSONObject();
				jso.put("type", "menuitem");
				// barLegends is read at the same index as barValueLabels, so it needs at least as
				// many entries.
				jso.put("itemLabel", pollGraph.barLegends[i]);
				// Integer percent of the total, so it rounds down: 1 vote of 3 gives 33; a
				// valueScale of 0 gives 0.
				jso.put("itemValue", (pollGraph.valueScale == 0 ? 0 : pollGraph.barValues[i]*100 / pollGraph.valueScale));
				
				menuList.add(jso);
			}
	
		} catch (JSONException e1) {
            e1.printStackTrace();
        }
		
		return menuList;
	}

	@Override
	public String getQuestionText() {
		if(contentObject instanceof DisplayableObject)
		{	
			PollGraph poll = (PollGraph)contentObject;
			return reactorSection.getCompiledText(poll.objectTitle).toString();
			
		}
		return "";
	}

	@Override
	public void invokePreviousButton() {
		
		String targetId = findCommandTarget("back_pollgraph_cmd");
		reactorSection.invokeTarget(targetId);
	}

	/**
	 * Uses the same "back_pollgraph_cmd" target as invokePreviousButton.
	 */
	@Override
	public void invokeMenuButton() {
		
		String targetId = findCommandTarget("back_pollgraph_cmd");
		reactorSection.invokeTarget(targetId);
	}

	@Override
	public void invokeNextButton() {
		String targetId = findCommandTarget("next_pollgraph_cmd");
		reactorSection.invokeTarget(targetId);
	}


	/**
	 * Returns the commandTargets entry at the index of the first commandIds entry equal to
	 * commandObjectId. With no match, or a non-displayable object, it returns null, which callers
	 * pass straight to invokeTarget.
	 */
	private String findCommandTarget(String commandObjectId)
	{
		if(contentObject instanceof DisplayableObject)
		{	
			DisplayableObject dispObj = (DisplayableObject)contentObject;
			for(int i=0; i < dispObj.commandIds.length; i++)
			{
				String commandId = dispObj.commandIds[i];
				if(commandId.equals(commandObjectId))
				{
					return dispObj.commandTargets[i];
				}
			}
		}
		return null;
	}

	/**
	 * This screen always reports its back button as disabled.
	 */
	@Override
	public boolean isBackButtonDisabled()
	{
		return true;
	}
}
