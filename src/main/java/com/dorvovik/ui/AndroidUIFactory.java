/*
 * Chooses and builds the UI controller for a displayable object. A non-empty "content-web-url"
 * property takes priority and yields a WebViewController. Otherwise the object's numeric type,
 * refined by style values or properties, selects the controller class, which is then created with
 * the object and section. Unknown types, and any Throwable during selection or creation, are
 * logged and give null.
 */
package com.dorvovik.ui;

import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.XmlObject;
import com.dorvovik.ui.controller.AudioInputViewController;
import com.dorvovik.ui.controller.BarcodeInputController;
import com.dorvovik.ui.controller.CalendarDateInputViewController;
import com.dorvovik.ui.controller.ChoiceInputPickController;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.DateTimeInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.ImageInputViewController;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MultiLineTextInputController;
import com.dorvovik.ui.controller.MultiTypeBarcodeInputController;
import com.dorvovik.ui.controller.MultipleNumericViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.NativeImageInputViewController;
import com.dorvovik.ui.controller.PollGraphController;
import com.dorvovik.ui.controller.PreviewVideoInputController;
import com.dorvovik.ui.controller.ScoreBoardViewController;
import com.dorvovik.ui.controller.TableViewController;
import com.dorvovik.ui.controller.TextBoxViewController;
import com.dorvovik.ui.controller.TextInputController;
import com.dorvovik.ui.controller.VideoPlayerController;
import com.dorvovik.ui.controller.WebViewController;
import com.dorvovik.ui.controller.ZoomableImageViewController;
import com.dorvovik.ui.controller.grid.GridChoiceInputViewController;
import com.dorvovik.ui.controller.grid.GridNumericInputViewController;
import com.dorvovik.ui.controller.grid.GridQuestionViewController;

public class AndroidUIFactory extends UIFactory
	{

	@Override
	public UserInterface createUserInterface(DisplayableObject object,
	    ReactorSection section)
	    {
		try
			{
			UserInterface ui = null;

			// Checked before the type switch, so a web URL overrides every object type.
			int webUrl = object.getPropertyString("content-web-url", "")
			    .length();
			if (webUrl > 0)
				{
				WebViewController controller = new WebViewController();
				controller.create(object, section, null);
				return controller;
				}

			switch (object.getObjectType())
				{
			case 20: // date input
				// Mode 2 selects the date-time controller; every other mode gets the calendar
				// controller. A non-DateInput object here throws ClassCastException, which is
				// caught below.
				int mode = ((DateInput) object).getMode();
				if (mode == 2)
					{
					ui = new DateTimeInputViewController();
					}
				else
					{
					ui = new CalendarDateInputViewController();
					}
				break;
			case 19: // audio input
				ui = new AudioInputViewController();
				break;
			case 24: // multi choice input
				String objStyle = object.getStyle();
				Console.println("TYPE_MULTI_CHOICE_INPUT choice-style: "
				    + section.getStyleString("choice-style", objStyle, ""));
				// The "" default keeps equals from failing when no choice-style is set. The true
				// argument marks the controller as multi-choice.
				if (section.getStyleString("choice-style", objStyle, "").equals(
				    "grid"))
					{
					ui = new ChoiceInputPickController(true);
					}
				else
					{
					ui = new ChoiceInputViewController(true);
					}
				break;
			case 18: // video
				ui = new VideoPlayerController();
				break;
			case 15: // File/Photo Input
				String sTypeC = section.getStyleValue("camera-app-type",
				    object.getStyle());
				// Compared ignoring case, so "Native" also selects the native camera controller.
				if ((sTypeC != null) && sTypeC.equalsIgnoreCase("native"))
					{
					ui = new NativeImageInputViewController();
					}
				else
					{
					ui = new ImageInputViewController();
					}
				break;
			case 6: // choice input
				String style = object.getStyle();
				String type = object.getProperty("type");
				Console.println("TYPE_CHOICE_INPUT choice-style: "
				    + section.getStyleString("choice-style", style, ""));
				// choice-style "grid" is checked before the "type" property, so an object with
				// both gets ChoiceInputPickController.
				if (section.getStyleString("choice-style", style, "").equals(
				    "grid"))
					{
					ui = new ChoiceInputPickController();
					}
				else if ((type != null) && type.equals("grid"))
					{
					ui = new GridChoiceInputViewController();
					}
				else
					{
					ui = new ChoiceInputViewController();
					}
				break;
			case 1: // menu
				ui = new MenuViewController();
				break;
			case 2: // text box
				ui = new TextBoxViewController();
				break;
			case 5: // text input
				// Defaults to single-line when the property is absent.
				boolean multiline = object.getBooleanProperty("multiline", false);
				if (multiline)
					{
					ui = new MultiLineTextInputController();
					}
				else
					{
					ui = new TextInputController();
					}
				break;
			case 9: // string input
				String layout = section.getStyleString("text-layout",
				    object.getStyle(), null);
				type = object.getProperty("type");
				Console.println("text_layout: " + layout + ", obj style: "
				    + object.getStyle());
				// A scoreboard layout wins over any type property; with no match the plain
				// FormViewController is used.
				if ((layout != null) && layout.equals("scoreboard"))
					{
					ui = new ScoreBoardViewController();
					}
				else if ((type != null) && type.equals("grid"))
					{
					ui = new GridNumericInputViewController();
					}
				else if ((type != null) && type.equals("multiple_text"))
					{
					ui = new MultipleTextViewController();
					}
				else if ((type != null) && type.equals("multiple_numeric"))
					{
					ui = new MultipleNumericViewController();
					}
				else
					{
					ui = new FormViewController();
					}
				break;
			case 30: // table
				ui = new TableViewController();
				break;
			case 38: // xml
				// The grid-question check runs afterwards and overrides the image controller. If
				// neither matches, ui stays null and null is returned.
				if (((XmlObject) object).getXmlType().equals("image"))
					{
					ui = new ZoomableImageViewController();
					}
				if (GridQuestion.isGridQuestion(object))
					{
					ui = new GridQuestionViewController();
					}
				break;
			case 39: // barcode
				// Only "multiple" selects the multi-type scanner; a missing or other value uses
				// the standard barcode controller.
				if ((object.getProperty("barcode_question_type") != null)
				    && object.getProperty("barcode_question_type").equals(
				        "multiple"))
					{
					ui = new MultiTypeBarcodeInputController();
					}
				else
					{
					ui = new BarcodeInputController();
					}
				break;
			case 28: // poll graph
				ui = new PollGraphController();
				break;
			case 16: // video input preview
				ui = new PreviewVideoInputController();
				break;
			case 42: // grid question
				ui = null;
				// A type-42 object that is not a grid question returns null without creating
				// anything.
				if (GridQuestion.isGridQuestion(object))
					{
					ui = new GridQuestionViewController();
					}
				break;
				// Returns directly, skipping the create step below.
				default:
				Console.println("Could not create UI for object: " + object);
				return null;
				}
			// create runs only for a chosen controller; the null results from types 38 and 42 pass
			// straight through.
			if (ui != null)
				{
				ui.create(object, section, null);
				}
			return ui;
			}
		catch (Throwable t)
			{
			// Catching Throwable means errors as well as exceptions during construction or create
			// end in a logged null instead of propagating.
			Console.println("Could not create UI ", t);
			return null;
			}
	    }
	}
