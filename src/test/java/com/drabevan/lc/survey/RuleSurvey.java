package com.drabevan.lc.survey;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.UserInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A Compass survey run on a bare section, without the app's start: for the survey rule tests. */
public final class RuleSurvey {

	/** Targets the section was asked to run. */
	public final List<String> invoked = new ArrayList<>();
	public final ReactorSection section = new ReactorSection(new ReactorController(), "t") {
		@Override
		public void invokeTarget(String target, UserInterface source) {
			invoked.add(target);
		}
	};

	/** A survey object "s<id>" from its XML, encoded by the stand-in's binary XML writer. */
	public static CompassSurveyObject survey(String id, String xml) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF("s" + id);
		Method bxml = Class.forName("com.drabevan.stub.SectionFile").getDeclaredMethod("bxml", String.class, DataOutputStream.class);
		bxml.setAccessible(true);
		bxml.invoke(null, "<x survey='" + id + "' answer_section_id='a" + id + "' revision='1'><survey type='survey' name='R'>" + xml
				+ "</survey></x>", o);
		return new CompassSurveyObject(wrap(b));
	}

	/** Adds an empty choice input (a MultiChoiceInput) with this id to the section. */
	public void addChoice(String id) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF(id);
		o.writeShort(0); // commands
		o.writeUTF("title");
		o.writeUTF("");
		o.writeShort(0); // items
		o.writeUTF("");
		o.writeUTF("");
		section.addReplaceObject(new MultiChoiceInput(wrap(b)));
	}

	public SurveyInstance start(CompassSurveyObject survey) {
		return new SurveyInstance(survey, section, null);
	}

	private static DataInputWrapper wrap(ByteArrayOutputStream b) {
		return new DataInputWrapper(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
	}
}
