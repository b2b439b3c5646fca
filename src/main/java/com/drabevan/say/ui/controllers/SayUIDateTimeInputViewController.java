package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIDateTimeInputReactorModel;
import com.drabevan.say.ui.interfaces.SayUIDateTimeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.dorvovik.content.DateInput;

import java.util.Calendar;

/**
 * Date and/or time question: a DatePicker, a TimePicker or both, chosen by the model's mode. The
 * pickers write into the model's calendar, and the picked Date is the answer handed to the model.
 */
public class SayUIDateTimeInputViewController extends SayUIViewController {

    private final SayUIDateTimeInputInterface dateTimeInputModel;
    private TextView instructionText;

    public SayUIDateTimeInputViewController(Context context, SayUIDateTimeInputReactorModel dateTimeInputModel) {
        super(context);
        this.dateTimeInputModel = dateTimeInputModel;
        initViews(context, null);
    }

    protected void initViews(Context context, AttributeSet attrs) {
        rootView = getNavigationContainer(context);

        // A stored answer replaces the initial date before the pickers read the calendar.
        dateTimeInputModel.setInitialValueFromAnswerPacket();
        Calendar calendar = dateTimeInputModel.getCurrentDateAndTime();

        int spacingInPixels = getDpInPx(context, 20);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(dateTimeInputModel.getColorForIdentifier("C5"));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Room at the end so the pickers can scroll clear of the next button.
        linearLayout.setPadding(0, 0, 0, getDpInPx(context, 80));
        scrollView.addView(linearLayout);

        TextView questionText = getQuestionTextView(context, dateTimeInputModel.getHtmlQuestionText(), dateTimeInputModel.getColorForIdentifier("C2"));
        questionText.setPadding(spacingInPixels, spacingInPixels, spacingInPixels, spacingInPixels);
        linearLayout.addView(questionText);

        instructionText = getSubtitleTextView(context, dateTimeInputModel.getInstructionText(calendar.getTime()), dateTimeInputModel.getColorForIdentifier("C9"));
        instructionText.setPadding(spacingInPixels, 0, spacingInPixels, 0);
        linearLayout.addView(instructionText);

        int mode = dateTimeInputModel.getMode();
        if (mode != DateInput.TIME) {
            DatePicker datePicker = new DatePicker(context);
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                    (view, year, monthOfYear, dayOfMonth) -> {
                        dateTimeInputModel.updateDate(year, monthOfYear, dayOfMonth);
                        onDateTimeChanged();
                    });
            linearLayout.addView(datePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (mode != DateInput.DATE) {
            TimePicker timePicker = new TimePicker(context);
            timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
                dateTimeInputModel.updateTime(hourOfDay, minute);
                onDateTimeChanged();
            });
            linearLayout.addView(timePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        ViewGroup navigationRootTarget = rootView.findViewById(R.id.navigation_container_view);
        navigationRootTarget.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        validateAnswer();
    }

    private void onDateTimeChanged() {
        instructionText.setText(dateTimeInputModel.getInstructionText(dateTimeInputModel.getCurrentDateAndTime().getTime()));
        validateAnswer();
    }

    /**
     * Info with the model's error text while the picked date is not valid, Next otherwise.
     */
    public boolean validateAnswer() {
        boolean valid = dateTimeInputModel.validateAnswer(dateTimeInputModel.getCurrentDateAndTime().getTime());
        if (!valid) {
            navigationContainer.updateNextButton(dateTimeInputModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
        } else {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
        }
        return valid;
    }

    /**
     * The picked Date; the model turns it into the answer packet.
     */
    @Override
    public Object getAnswer() {
        return dateTimeInputModel.getCurrentDateAndTime().getTime();
    }

    @Override
    public SayUIInterface getModel() {
        return dateTimeInputModel;
    }
}
