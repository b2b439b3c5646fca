/*
 * Validates numeric and decimal answers to a text-input question against the input's min and max
 * size, and sets an error message when an answer fails. The content object may be a TextInput
 * itself or a Form that holds one. In the Form case the form is kept as parentFormObject, and the
 * question text is read from the form under the id objectId + "si" instead of from the input. The
 * error text comes from style strings, with $min and $max replaced, and is then compiled by the
 * reactor section.
 */
package com.drabevan.say.ui.contentmodels;

import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;
import com.dorvovik.util.StringUtils;

public class  SayUINumericInputReactorModel
		extends SayUITextInputReactorModel

{
	/**
	 * This is non-null only when the model was built from a Form, and both question-text overrides
	 * branch on it.
	 */
	private Form parentFormObject = null;

	//
	//	Constructor.
	//
	public SayUINumericInputReactorModel( ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController )
	{
		this.reactorSection = reactorSection;
		this.srvController = srvController;

		if ( contentObject instanceof TextInput )
		{
			// Apparently contentObject is directly a TextInput object. Continue with simple initialization
			this.contentObject = contentObject;
		}
		else if ( contentObject instanceof Form )
		{
			// This comes as a form with text input. Extract textInput object and proceed
			parentFormObject = (Form) contentObject;

			// The loop does not stop at the first match, so the last TextInput in the form becomes
			// contentObject; with none, contentObject is not set here.
			for ( FormItem item: parentFormObject.formItems )
			{
				ContentObject formItem = this.reactorSection.getObject( item.getItemObjectId() );

				if ( formItem instanceof TextInput )
				{
					this.contentObject = formItem;
				}
			}
		}
	}

	//
	//	Overrides
	//
	@Override
	public String getQuestionText()
	{
		if (parentFormObject != null)
			return SayUIThemeReactorModel.getTextFromId( parentFormObject.objectId + "si", parentFormObject, reactorSection );
		return super.getQuestionText();
	}

	@Override
	public CharSequence getHtmlQuestionText()
	{
		if (parentFormObject != null)
		{
			// Unlike getQuestionText, this passes false, and the text is then stripped of all but
			// the default HTML before it is compiled.
			String parsedText = SayUIThemeReactorModel.getTextFromId( parentFormObject.objectId + "si", parentFormObject, reactorSection, false );

			parsedText = HtmlHelper.removeAllHtmlExceptDefaults( parsedText );

			return reactorSection.getCompiledText( parsedText );
		}
		return super.getHtmlQuestionText();
	}

	@Override
	public boolean validateAnswer( String answer )
	{
		// Only numeric and decimal fields are checked; any other field type returns true.
		if ( isDecimalField() || isNumericField() )
		{
			String str = answer;
			// Grouping separators are removed before parsing, so a grouped number is read as a
			// single value.
			str = StringUtils.removeGroupingSeparator( str );

			int minI = getInputMinSize();
			int maxI = getInputMaxSize();

			// val stays null when parsing fails, which sends the answer to the error branch.
			Double val = null;
			try
			{
				val = Double.parseDouble( str );
			}
			catch ( Exception e )
			{
				Console.println( "Could not parse double " + str );
			}
			// Both bounds are inclusive: with min 1 and max 10, the answers 1 and 10 pass while
			// 10.5 fails.
			if ( val != null && !( val > maxI ) && !( val < minI ) )
			{
				return true;
			}
			else
			{
				// Integer.MIN_VALUE and Integer.MAX_VALUE stand for an open bound; with both open,
				// only an unparsable answer or one outside the int range reaches this branch.
				if ( minI == Integer.MIN_VALUE && maxI == Integer.MAX_VALUE )
				{
					if ( val != null && val > maxI )
					{
						validationErrorString = getStyleString( "sayui-toolbar-numinput-no-max-txt", "Please enter a value less than $max" );
						validationErrorString = validationErrorString.replace( "$max", Integer.toString( maxI ) );
					}
					else if ( val != null && val < maxI )
					{
						validationErrorString = getStyleString( "sayui-toolbar-numinput-no-min-txt", "Please enter a value greater than $min" );
						validationErrorString = validationErrorString.replace( "$min", Integer.toString( minI ) );
					}
					else
					{
						validationErrorString = getStyleString( "sayui-toolbar-numinput-no-min-max-txt", "Please enter a value" );
					}

					validationErrorString = reactorSection.getCompiledText( validationErrorString ).toString();
				}
				else if ( minI == Integer.MIN_VALUE )
				{
					// Only the upper bound is set, so the message names just $max.
					validationErrorString = getStyleString( "sayui-toolbar-numinput-no-max-txt", "Please enter a value less than $max" );
					validationErrorString = validationErrorString.replace( "$max", Integer.toString( maxI ) );
					validationErrorString = reactorSection.getCompiledText( validationErrorString ).toString();
				}
				else if ( maxI == Integer.MAX_VALUE )
				{
					validationErrorString = getStyleString( "sayui-toolbar-numinput-no-min-txt", "Please enter a value greater than $min" );
					validationErrorString = validationErrorString.replace( "$min", Integer.toString( minI ) );
					validationErrorString = reactorSection.getCompiledText( validationErrorString ).toString();
				}
				else
				{
					// With both bounds set, min 1, max 10 and the answer 12 give "Please enter a
					// value between 1 and 10" when the default text is used.
					validationErrorString = getStyleString( "sayui-toolbar-numinput-invalidnum-txt", "Please enter a value between $min and $max" );
					validationErrorString = validationErrorString.replace( "$min", Integer.toString( minI ) );
					validationErrorString = validationErrorString.replace( "$max", Integer.toString( maxI ) );
					validationErrorString = reactorSection.getCompiledText( validationErrorString ).toString();
				}

				// validationErrorString keeps the message for the caller after false is returned.
				return false;
			}
		}
		else
			return true;
	}

}
