/*
 * Drives a set-password form. setPassword stores the username and password, shows a loading state
 * and starts a timeout command, then either sends the answer packet at once or asks the controller
 * to connect first. The packet is an AnswerPacket for the content object holding two child
 * answers, set_password.userid and set_password.password, each tagged with the section id. The
 * password rules (minimum and recommended length and regex) are read as properties of the content
 * object, with default lengths of 6 and 12. These methods rely on the inherited reactorSection and
 * contentObject being set before use.
 */
package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUISetPasswordInterface;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import java.util.ArrayList;
import java.util.List;

public class  SayUISetPasswordReactorModel
		extends SayUIReactorModel
		implements
			SayUISetPasswordInterface,
			SayUIReactorInterface
{
	//
	//	Fields.
	//
    private String  setPasswordUsername;
	/**
	 * Both credential fields are held between setPassword and the building of the packet, and
	 * getAnswerPacket reads them.
	 */
	private String  setPasswordPassword;

	//
	// c.s.Reactor.Interface override functions.
	//
	@Override
	public String getModelObjectId()
	{
		return contentObject.objectId;
	}

	//
	//	Generic Command Handler.
	//
	public String findCommandTarget( String commandId )
	{
		// commandIds and commandTargets are parallel arrays; the method returns the target at the
		// matching index, or null if nothing matches or the object is not displayable.
		if ( contentObject instanceof DisplayableObject )
		{
			DisplayableObject disObj = (DisplayableObject)contentObject;

			for ( int i = 0; i < disObj.commandIds.length; i++ )
			{
				if ( disObj.commandIds[ i ].equals( commandId ) )
				{
					return disObj.commandTargets[ i ];
				}
			}
		}

		return null;
	}

	//
	// c.s.Model.Interfaces.SayUISetPasswordInterface methods.
	//
	@Override
	public void setPassword( String username, String password )
	{
	    // The values are stored before any send, so sendSetPasswordPacket builds its packet from
	    // them whether it is called right away or later.
	    this.setPasswordUsername = username;
		this.setPasswordPassword = password;

		reactorSection.invokeTarget( "__load" );
		// The timeout command names start_set_password and no_connection_set_password_txt and
		// passes 15000.
		String timeoutTarget = "__starttimeout(start_set_password,no_connection_set_password_txt,15000" + ")";
		reactorSection.invokeTarget( timeoutTarget );

		if( reactorSection.getReactorController().isConnectedOrConnecting() )
		{
			sendSetPasswordPacket();
		}
		else
		{
			// When not connected, the controller is asked to connect, with "__sayuisetpassword"
			// passed as the success target.
			reactorSection.getReactorController().tryConnectWithSuccessTarget( reactorSection, "__sayuisetpassword", "no_connection_stop_set_password_timeout", "__null" );
		}
	}

	public void sendSetPasswordPacket()
	{
		reactorSection.getReactorController().sendPacket( getAnswerPacket() );
	}

	private ReactorPacket getAnswerPacket()
	{
		String sectionName = reactorSection.getId();

        List<ReactorPacket> elements = new ArrayList();

		elements.add( new AnswerPacket( sectionName, "set_password.userid", setPasswordUsername ) );
		elements.add( new AnswerPacket( sectionName, "set_password.password", setPasswordPassword ) );

		// The children are collected in a list and then turned into the array the parent
		// AnswerPacket constructor takes.
		ReactorPacket [] elArray = elements.toArray( new AnswerPacket[ 0 ] );
		return new AnswerPacket( sectionName, contentObject.objectId, elArray );
	}

	@Override
	public void backToLogin()
	{
		// With a dynamic server configured, going back is a logout; otherwise the form's back_cmd
		// target is invoked.
		if( Re4ctorApplication.currentApp.getRe4ctorConfig().isDynamicServer() )
		{
			reactorSection.getReactorController().dynamicServerLogout();
		}
		else
		{
			String backCmd = findCommandTarget( "back_cmd" );
			reactorSection.invokeTarget( backCmd );
		}
	}

	@Override
	public int getMinPasswordLength()
	{
		// The default of 6 applies when the property is absent or is not an integer; a value of
		// "abc" is logged and 6 is returned.
		int minPasswordLength	= 6;

		String minPassLenStr 	= getPropertyValue( "min-pass-len" );

		if ( minPassLenStr != null )
		{
			try
			{
				minPasswordLength = Integer.parseInt( minPassLenStr );
			}
			catch ( NumberFormatException e )
			{
				Console.println( "Could not parse min-pass-len property " + minPassLenStr, e );
			}
		}

		return minPasswordLength;
	}

	@Override
	public int getRecommendedPasswordLength()
	{
		// The default of 12 applies when the property is absent or unparsable, in the same way as
		// the minimum length.
		int recPasswordLength	= 12;

		String recPassLenStr	= getPropertyValue( "rec-pass-len" );

		if ( recPassLenStr != null )
		{
			try
			{
				recPasswordLength = Integer.parseInt( recPassLenStr );
			}
			catch ( NumberFormatException e )
			{
				Console.println( "Could not parse rec-pass-len property " + recPassLenStr, e );
			}
		}

		return recPasswordLength;
	}

	@Override
	public String getMinPasswordRegex()
	{
		return getPropertyValue( "min-pass-regex" );
	}

	@Override
	public String getRecommendedPasswordRegex()
	{
		return getPropertyValue( "rec-pass-regex" );
	}

	private String getPropertyValue( String property )
	{
		String propertyValue = null;

		// This returns null when there is no content object or the property is unset, so both
		// regex getters can return null.
		if ( contentObject != null )
			propertyValue = contentObject.getProperty( property );

		return propertyValue;
	}
}
