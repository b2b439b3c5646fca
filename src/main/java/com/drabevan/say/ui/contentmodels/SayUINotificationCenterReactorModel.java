/*
 * Turns the notification store held by the LumiCompassLibNotificationList singleton into display
 * rows for a notification center screen, and opens one notification when its row is chosen.
 * getItemList rebuilds the rows from the current store on every call, so no list is cached here.
 * invokeNotificationItem hands the chosen row to the "notification_view" object as a JSON string
 * property and then marks it read in the store. The keys written into each row (itemTitle,
 * itemDescription, survey_id) are the ones the notification model reads back from its form's
 * "notification" property.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;

import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.drabevan.say.ui.interfaces.SayUINotificationCenterInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.Form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  SayUINotificationCenterReactorModel
		extends SayUIReactorModel
		implements
			SayUINotificationCenterInterface,
			SayUIReactorInterface
{
	//
	//	Fields
	//
	public Form form;

	//
	//	Constructor.
	//
	public SayUINotificationCenterReactorModel( Form form, ReactorSection reactorSection )
	{
		// The form is also stored as contentObject, so getModelObjectId reports the form's id.
		this.form = form;
		this.reactorSection = reactorSection;

		this.contentObject = form;
	}

	//
	//	SayUIReactorModel overrides.
	//
	@Override
	public String getModelObjectId()
	{
		return contentObject.objectId;
	}

	@Override
	public String getTitleText( Context context )
	{
		if ( form != null )
		{
			// A null or empty object title falls back to the "top-title" property, and both go
			// through getCompiledText.
			if ( form.objectTitle != null && !form.objectTitle.equals( "" ) )
				return reactorSection.getCompiledText( form.objectTitle ).toString();
			else
				return reactorSection.getCompiledText( form.getProperty( "top-title" ) ).toString();
		}
		else
			return "";
	}

	@Override
	public List<JSONObject> getItemList( boolean showArchive )
	{
		List<JSONObject> notificationList = new ArrayList();

		JSONArray n = LumiCompassLibNotificationList.getInstance().getNotificationList();
		try
		{
			for ( int i = 0; i < n.length(); i++ )
			{
				JSONObject obj = new JSONObject();
				JSONObject notification = n.getJSONObject( i );
				String id = notification.optString( "id" );
				long timestamp = notification.optLong( "timestamp" );
				// A missing timestamp reads as 0, so the title shows the date format's rendering
				// of the epoch.
				String itemTitle = LumiCompassLibNotificationList.getInstance().getDateFormat().format( new Date( timestamp ) ); //timestamp

				String itemDesc = notification.optString( "text", "" );			//text

				// With a null type, put drops the key, so such a row has no type entry.
				String type = notification.optString( "type", null );

				boolean isRead = notification.optBoolean( "is_read", false );

				boolean isArchived = notification.optBoolean( "archived", false );


				// -1 marks a notification with no survey.
				int surveyId = notification.optInt( "survey_id", -1 );

				obj.put( "id", id );
				obj.put( "itemTitle", itemTitle ); 				//date
				obj.put( "itemDescription", itemDesc ); 		//text
				obj.put( "type", type );
				obj.put( "is_read", isRead );
				obj.put( "archived", isArchived );

				obj.put( "survey_id", surveyId );

				// showArchive selects exactly one side: true keeps only archived rows, false keeps
				// only unarchived ones.
				if ( showArchive )
				{
					if ( isArchived )
						notificationList.add( obj );
				}
				else
				{
					if ( !isArchived )
						notificationList.add( obj );
				}
			}
		}
		catch ( JSONException e )
		{
			// A bad entry stops the loop, but rows built before it are still reversed and
			// returned.
			e.printStackTrace();
		}
		// The rows are reversed so the store's last entry comes first: entries A, B, C become C,
		// B, A.
		Collections.reverse( notificationList );
		return notificationList;
	}

	@Override
	public void invokeNotificationItem( JSONObject notification )
	{
		// The property is set before the target is invoked, so the view opens with this
		// notification already in place.
		reactorSection.getObject( "notification_view" ).setProperty( "notification", notification.toString() );
		reactorSection.invokeTarget( "notification_view" );
		LumiCompassLibNotificationList.getInstance().setNotificationRead( notification );
	}
}
