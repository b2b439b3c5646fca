package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUIChoiceAdapter;
import com.drabevan.say.ui.contentmodels.SayUIChoiceInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIChoiceInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIAlphabeticalScrollView;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.drabevan.say.ui.items.SayUISearchBarView;

import java.util.List;

import org.json.JSONObject;

/**
 * Screen for single and multiple choice questions (types 6 and 24). The choices are shown in a
 * ListView, or a GridView, through SayUIChoiceAdapter; the question text is the adapter's first
 * row. An optional search bar filters the choices and an optional alphabetical index scrolls
 * them.
 */
public class SayUIChoiceInputViewController extends SayUIViewController {

    /**
     * True while the search field has focus; the adapter then collapses its title rows.
     */
    public boolean isUsingSearchBar = false;
    public SayUIChoiceInputInterface choiceInputModel;

    private AbsListView listView;
    private SayUIChoiceAdapter adapter;
    private SayUISearchBarView searchBarView;
    private SayUIAlphabeticalScrollView alphabeticalScrollView;
    private TextView noLookupFoundView;

    public SayUIChoiceInputViewController(Context context, SayUIChoiceInputReactorModel choiceInputReactorModel) {
        super(context);
        this.choiceInputModel = choiceInputReactorModel;
        // Visibility conditions are evaluated before the items are listed.
        choiceInputReactorModel.checkAlternativeVisibility(choiceInputReactorModel.srvController);
        initViews(context, null);
    }

    protected void initViews(Context context, AttributeSet attrs) {
        rootView = getNavigationContainer(context);

        // A stored answer sets the checked items before the rows are built.
        choiceInputModel.setInitialValueFromAnswerPacket();

        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
        // Takes the initial focus, so the search field is only in use once it is tapped.
        contentView.setFocusableInTouchMode(true);
        ViewGroup navigationRootTarget = rootView.findViewById(R.id.navigation_container_view);
        navigationRootTarget.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (choiceInputModel.hasSearchBar()) {
            createSearchBarView(context);
            RelativeLayout.LayoutParams searchBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            searchBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            contentView.addView(searchBarView, searchBarParams);
        }

        if (choiceInputModel.hasAlphabeticalScroll()) {
            alphabeticalScrollView = new SayUIAlphabeticalScrollView(context, this);
            alphabeticalScrollView.setId(generateViewId());
            RelativeLayout.LayoutParams alphaParams = new RelativeLayout.LayoutParams(SayUIAlphabeticalScrollView.getAlphabeticalScrollMeasuredWidth(context), RelativeLayout.LayoutParams.MATCH_PARENT);
            alphaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (searchBarView != null) {
                alphaParams.addRule(RelativeLayout.BELOW, searchBarView.getId());
            }
            contentView.addView(alphabeticalScrollView, alphaParams);
        }

        if (choiceInputModel.isGridView()) {
            GridView gridView = new GridView(context);
            // Two columns: the adapter sizes its cells from half the screen width.
            gridView.setNumColumns(2);
            gridView.setHorizontalSpacing(getDpInPx(context, 10));
            gridView.setVerticalSpacing(getDpInPx(context, 10));
            listView = gridView;
        } else {
            ListView list = new ListView(context);
            list.setDivider(new ColorDrawable(choiceInputModel.getColorForIdentifier("C6")));
            list.setDividerHeight(getDpInPx(context, 1));
            listView = list;
        }
        // Room at the end so the last choices can scroll clear of the next button.
        listView.setPadding(0, 0, 0, getDpInPx(context, 80));
        listView.setClipToPadding(false);
        listView.setOnScrollListener(onScrollListener);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (searchBarView != null) {
            listParams.addRule(RelativeLayout.BELOW, searchBarView.getId());
        }
        if (alphabeticalScrollView != null) {
            listParams.addRule(RelativeLayout.LEFT_OF, alphabeticalScrollView.getId());
        }
        contentView.addView(listView, listParams);

        adapter = new SayUIChoiceAdapter(context, choiceInputModel.getItemList(true), choiceInputModel, this);
        listView.setAdapter(adapter);

        if (searchBarView != null) {
            // Shown over the list when a search matches no choice.
            noLookupFoundView = getHideOnLookupTextView(context, choiceInputModel.getNoLookupFoundText(), choiceInputModel.getColorForIdentifier("C9"));
            int padding = getDpInPx(context, 20);
            noLookupFoundView.setPadding(padding, padding, padding, padding);
            noLookupFoundView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams noLookupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            noLookupParams.addRule(RelativeLayout.BELOW, searchBarView.getId());
            contentView.addView(noLookupFoundView, noLookupParams);
        }

        validateAnswer();
    }

    private void createSearchBarView(Context context) {
        searchBarView = new SayUISearchBarView(context, choiceInputModel);
        searchBarView.setId(generateViewId());
        final EditText searchField = searchBarView.getEditTextView();
        searchField.setHint(choiceInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_SEARCH_BAR_HINT_TXT, "Search"));
        searchField.setTextColor(choiceInputModel.getColorForIdentifier("C2"));
        setCustomFontForView(context, searchField);
        searchBarView.getCancelButton().setText(choiceInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_SEARCH_BAR_CANCEL_BUTTON_TXT, "Done"));

        searchField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !isUsingSearchBar) {
                isUsingSearchBar = true;
                searchBarView.getCancelButton().setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchBarView.setSearchString(s.toString());
                choiceInputModel.setSearchFilterString(s.toString());
                List<JSONObject> items = choiceInputModel.getItemList(true);
                adapter.updateItemList(items);
                updateNoLookupFoundView(items);
            }
        });

        // Done clears the search, hides the keyboard and brings the title rows back.
        searchBarView.getCancelButton().setOnClickListener(view -> {
            searchField.setText("");
            searchField.clearFocus();
            hideKeyboard(searchField);
            isUsingSearchBar = false;
            searchBarView.getCancelButton().setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            listView.setSelectionFromTop(0, 0);
        });
    }

    /**
     * The no-result text shows only for a non-empty search that leaves no choice row.
     */
    private void updateNoLookupFoundView(List<JSONObject> items) {
        boolean hasChoices = false;
        for (JSONObject item : items) {
            if ("input".equals(item.optString("type"))) {
                hasChoices = true;
                break;
            }
        }
        if (!hasChoices && !"".equals(searchBarView.getSearchString())) {
            noLookupFoundView.setVisibility(View.VISIBLE);
        } else {
            noLookupFoundView.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) choiceInputModel.getCurrentApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Clears the must-scroll-down rule once the last row is fully in view, which is also the case
     * at the first layout when every row fits.
     */
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (choiceInputModel.mustScrollDown() && visibleItemCount > 0
                    && firstVisibleItem + visibleItemCount >= totalItemCount
                    && view.getChildAt(visibleItemCount - 1).getBottom() <= view.getHeight()) {
                choiceInputModel.removeMustScrollDown();
                validateAnswer();
            }
        }
    };

    /**
     * Called by the alphabetical index with a position in getItemList(false); the title rows in
     * front of the choices (one, or two in a grid) are added to it.
     */
    public void setSelectionFromTop(int position, int y) {
        int titleRows = choiceInputModel.isGridView() ? 2 : 1;
        listView.setSelectionFromTop(position + titleRows, y);
    }

    public TextView getHideOnLookupTextView(Context context, CharSequence text, int color) {
        TextView view = new TextView(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
        setCustomFontForView(context, view);
        return view;
    }

    /**
     * Skip for an optional question with nothing checked, Info with the model's error text when
     * the answer is not valid, Next otherwise.
     */
    public boolean validateAnswer() {
        boolean valid = choiceInputModel.validateAnswer();
        if (!valid) {
            navigationContainer.updateNextButton(choiceInputModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
        } else if (choiceInputModel.isOptionalResponse()) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
        } else {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
        }
        return valid;
    }

    @Override
    public Object getAnswer() {
        return choiceInputModel.getAnswer();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // The model blocks a second save and move on; each showing allows one again.
        choiceInputModel.setNextInvoked(false);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        if (searchBarView != null && searchBarView.getEditTextView().hasFocus()) {
            searchBarView.getEditTextView().clearFocus();
            hideKeyboard(searchBarView.getEditTextView());
        }
    }

    @Override
    public SayUIInterface getModel() {
        return choiceInputModel;
    }
}
