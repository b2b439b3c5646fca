/*
 * Backs a single-notification screen. The constructor reads title, body and survey id from the
 * form's "notification" JSON property, which is filled with a row string when a notification is
 * picked from the list. Survey actions go through the SurveyListController taken from the
 * registered LumiCompassLibPlugin. invokeSurvey does one of three things: it reports the survey as
 * not loaded, opens it directly, or, for a paused survey, asks the user whether to continue or
 * restart before invoking the matching command. openUrl sends mailto and tel links to Android
 * intents and every other link to the reactor's __gotolink command.
 */
package com.drabevan.say.ui.contentmodels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.interfaces.SayUINotificationInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.Form;
import com.dorvovik.survey.SurveyListController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class  SayUINotificationReactorModel
		extends SayUIReactorModel
		implements
			SayUINotificationInterface,
			SayUIReactorInterface
{
	//
	//	Fields
	//
	private final Form form;
	private final String title;
	private final String body;
	private final Long surveyId;
	private final SurveyListController surveyListController;

	//
	//	Methods.
	//
	public SayUINotificationReactorModel( Form form, ReactorSection reactorSection )
	{
		this.form = form;
		this.reactorSection = reactorSection;
		this.contentObject = form;

		// The cast and the getSurveyListController call assume the plugin is registered on the
		// controller.
		surveyListController = (( LumiCompassLibPlugin ) reactorSection.getReactorController().getRegisteredPlugin( LumiCompassLibPlugin.class )).getSurveyListController();

		JSONObject obj = form.getPropertyJSON( "notification", null );

		// optString returns "" for a missing key, so title and body are never null.
		title = obj.optString( "itemTitle" );
		body = obj.optString( "itemDescription" );

		surveyId = obj.optLong( "survey_id" );
	}

	//
	//	c.s.Model.Interfaces.SayUINotificationInterface
	//

	@Override
	public String getModelObjectId()
	{
		return contentObject.objectId;
	}

	@Override
	public boolean isSurveyAvailable()
	{
		// The survey id is looked up as a string key, and the survey counts as available only if
		// the dictionary has an entry for it.
		return surveyId != -1 && ( surveyListController.getSurveyDictionary("" + surveyId) != null );
	}

	@Override
	public void invokeSurvey()
	{
		JSONObject survey = surveyListController.getSurveyDictionary ("" + surveyId);

		// If the survey is not loaded, only the "survey_not_loaded" target runs and nothing is
		// opened.
		if ( !surveyListController.isSurveyLoaded( survey ) )
		{
			reactorSection.invokeTarget( "survey_not_loaded" );
		}
		else
		{
			long survey_id = survey.optLong( "id" );

			// The id used in the commands comes from the survey dictionary itself, not from the
			// notification.
			final String targetCommand = "__lc_open_survey("	+ survey_id + ")";

			// Only a state equal to "paused", in any letter case, offers the continue-or-restart
			// choice; a missing state reads as "".
			boolean canContinue = survey.optString( "survey_state", "" ).equalsIgnoreCase( "paused" );

			if ( canContinue )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( getRootActivity() );

				List<String> choices = new ArrayList<>();
				choices.add( getStyleString( "sayui-survey-startover-continue-txt", "Continue" ) );
				choices.add( getStyleString( "sayui-survey-startover-restart-txt", "Restart" ) );

				// which is the tapped index in choices: 0 continues by opening the survey, and 1
				// runs the start-over command for the same survey id.
				builder.setItems( choices.toArray( new CharSequence[ 0 ] ), ( dialog, which ) -> {
					if ( which == 0 )
					{
						reactorSection.invokeTarget( targetCommand );
					}
					else if ( which == 1 )
					{
						final String startover = "__lc_is_anonymous(anonymous_data_clear_onfinish,__userstop("	+ survey_id + "))";

						reactorSection.invokeTarget( startover );
					}
				} );
				builder.setTitle(getStyleString( "sayui-survey-startover-txt", "Continue or restart?" ) );
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				reactorSection.invokeTarget( targetCommand );
			}
		}
	}

	@Override
	public void openUrl( String url )
	{
		if ( url.startsWith( "mailto:" ) )
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse(url));
			getRootActivity().startActivity(intent);
		}
		else if ( url.startsWith( "tel:" ) )
		{
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(url));
			getRootActivity().startActivity(intent);
		}
		else
		{
			// Links other than mailto and tel are put verbatim into the __gotolink command, with
			// __back as its last argument.
			String target = "__gotolink(" + url + ",1,,__back)";
			reactorSection.invokeTarget( target );
		}
	}

	@Override
	public String getBody()
	{
		return body;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getTitleText( Context context )
	{
		// The context is ignored; the screen title is the notification's own itemTitle.
		return title;
	}
}
