/*
 * Builds the profile screen rows from respondent data held by the RespondentSamples plugin. The
 * first row is a username from "respondent_id", followed by one row for each field named in the
 * "profile_sample_fields" JSON array that has a non-empty value. Titles for known system fields
 * come from style strings, and titles for any other field come from the
 * "profile_sample_fields_labels" JSON object. Invoking a menu item looks up the item's id in
 * itemTargets and invokes the target stored there.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;

import com.drabevan.say.ui.interfaces.SayUIProfileMenuInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.survey.RespondentSamples;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  SayUIProfileMenuReactorModel
		extends SayUIReactorModel
		implements
			SayUIProfileMenuInterface,
			SayUIReactorInterface
{
	//
	//	Constants.
	//
	public static final String[] SYSTEM_SAMPLE_FIELDS =
			new String[]
					{
							"phone_nr",
							"email",
							"groups",
							"last_entry",
							"app_language",
							"app_version",
							"device_type",
							"browser_name",
							"browser_version",
							"device_os_name",
							"device_os_version",
							"sms_language",
					};

	/**
	 * This array runs parallel to SYSTEM_SAMPLE_FIELDS: the field at an index there has its title
	 * style attribute at the same index here, so "email" at index 1 uses
	 * "sayui-profile-email-txt".
	 */
	public static final String[] SYSTEM_SAMPLE_FIELDS_TEXT_ATTRIBUTES =
			new String[]
					{
							"sayui-profile-phonenr-txt",
							"sayui-profile-email-txt",
							"sayui-profile-groups-txt",
							"sayui-profile-lastentry-txt",
							"sayui-profile-applanguage-txt",
							"sayui-profile-appversion-txt",
							"sayui-profile-devicetype-txt",
							"sayui-profile-browsername-txt",
							"sayui-profile-browserversion-txt",
							"sayui-profile-deviceosname-txt",
							"sayui-profile-deviceosversion-txt",
							"sayui-profile-smslanguage-txt",
					};


	private RespondentSamples respondentSamples;
	public Menu menu;
	/**
	 * Maps menu item ids to command targets; an id with no entry yields "" from optString.
	 */
	public JSONObject itemTargets = new JSONObject();


	//
	//	Constructor(s).
	//
    public SayUIProfileMenuReactorModel ( Menu menu, ReactorSection reactorSection )
    {
		this.menu = menu;
		this.reactorSection = reactorSection;
		this.contentObject = menu;

		// This is null if the plugin is not registered, and getMenuItemList then returns an empty
		// list.
		this.respondentSamples = ( RespondentSamples ) reactorSection.getReactorController().getRegisteredPlugin( RespondentSamples.class );
    }

	//
	//	Communication tasks.
	//
	@Override
	public void invokeMenuItem( int _itemIndex )
	{
		// Only the upper bound is checked before the index is used directly into menu.menuItems.
		if ( _itemIndex < menu.menuItems.length )
		{
			TargetedMenuItem menuItem = menu.menuItems[ _itemIndex ];

			String itemTarget = itemTargets.optString( menuItem.itemId );
            reactorSection.invokeTarget( itemTarget );
		}
	}

	//
	//	c.s.Model.Interfaces.SayUIProfileMenuInterface.
	//
	@Override
	public String getModelObjectId()
	{
		return contentObject.objectId;
	}

	@Override
	public String getTitleText( Context context )
	{
		if ( menu instanceof DisplayableObject )
		{
			if ( menu.objectTitle != null && !menu.objectTitle.equals( "" ) )
				return reactorSection.getCompiledText( menu.objectTitle ).toString();
			else
				return reactorSection.getCompiledText( menu.getProperty( "top-title" ) ).toString();
		}
		else
			return "";
	}

	@Override
	public List<JSONObject> getMenuItemList()
	{
		List<JSONObject> menuItemList = new ArrayList();
		try
		{
			if (respondentSamples != null)
			{
				String userId = respondentSamples.getRespondentData("respondent_id");
				// The username row is added only for a non-empty respondent_id, and it always
				// carries itemID 0.
				if (userId != null && !userId.equals(""))
				{
					JSONObject item = new JSONObject();
					item.put("type", "menuitem");

					item.put("itemTitle", getStyleString("sayui-profile-username-txt", "Username"));
					item.put("itemDescription", userId);

					item.put("itemID", 0);
					menuItemList.add(item);
				}

				String sampleFieldList = respondentSamples.getRespondentData( "profile_sample_fields" );
				// A null field list, or an invalid one (which throws JSONException), ends the list
				// after the username item.
				if ( sampleFieldList == null )
					return menuItemList;
				JSONArray sampleArray = new JSONArray( sampleFieldList );

				String sampleFieldLabels = respondentSamples.getRespondentData( "profile_sample_fields_labels" );
				if ( sampleFieldLabels == null )
					return menuItemList;
				JSONObject sampleLabels = new JSONObject( sampleFieldLabels );


				// Sample rows are numbered from 1 upward, counting only rows actually added,
				// whether or not a username row comes before them.
				int itemId = 0;
				for ( int i = 0; i < sampleArray.length(); i++ )
				{
					String field = sampleArray.getString( i );
					String sampleData = respondentSamples.getRespondentData( field );

					if ( sampleData != null && !sampleData.equals( "" ) )	// Don't add empty data fields
					{
						JSONObject item = new JSONObject();
						item.put( "type", "menuitem" );

						String textAttribute = "";
						// This is a linear search of the system field names; a match takes its
						// title from the style string, with "" as the default.
						for ( int fi = 0; fi < SYSTEM_SAMPLE_FIELDS.length; fi++ )
						{
							if (  SYSTEM_SAMPLE_FIELDS[ fi ].equals( field ) )
							{
								textAttribute = SYSTEM_SAMPLE_FIELDS_TEXT_ATTRIBUTES[ fi ];
								textAttribute = getStyleString( textAttribute, "" );
								break;
							}
						}

						// An empty title at this point, from either no match or an empty style
						// string, falls back to the field's entry in the labels object.
						if ( textAttribute.equals( "" ) )
						{
							// get throws JSONException when the labels object has no entry for the
							// field, and the catch below then returns the rows built so far.
							if ( sampleLabels.get( field ) != null )
								textAttribute = (String)sampleLabels.get( field );
						}

						item.put( "itemTitle", textAttribute );
						item.put( "itemDescription", sampleData );

						item.put( "itemID", ( ++itemId ) );
						menuItemList.add( item );
					}
				}
			}
		}
		catch ( JSONException e )
		{
			// On any JSONException, the list built up to that point is returned.
			e.printStackTrace();
		}

		return menuItemList;
	}

}
