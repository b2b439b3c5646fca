/*
 * Turns a list of JSONObject items into list rows or grid cells for a choice or ranking question.
 * Each item's "type" chooses one of four view types. getChoiceView builds a new cell or recycles
 * one through its holder, then fills in the label, icon, ranking number and selection colors from
 * the SayUIChoiceInputInterface model. Colors come from model identifiers such as "C5", "C7" and
 * "C9", and dp sizes are converted by the view controller. Clicks go through a per-cell listener
 * that selects the choice, may reload the list, re-validates and may auto-advance.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIChoiceInputViewController;
import com.drabevan.say.ui.interfaces.SayUIChoiceInputInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIChoiceAdapter extends BaseAdapter {

  private static final int VIEW_TYPE_INLINE_TITLE = 0;
  private static final int VIEW_TYPE_CHOICE_INPUT = 1;
  /**
   * Must cover every value getItemViewType returns (0 to 3), because list and grid views size
   * their recycling pools by this count.
   */
  private static final int VIEW_TYPE_COUNT = 4;
  private static final int VIEW_TYPE_RANKING_INPUT = 2;
  private static final int VIEW_TYPE_EMPTY_GRID = 3;
  private final Context context;
  /**
   * Set by getInlineTitleView and read by getEmptyGridView for its height, so a title view must be
   * built before any filler cell.
   */
  public LinearLayout inlineTitleView;
  public View imageView;
  private final SayUIChoiceInputInterface choiceInputModel;
  private final SayUIChoiceInputViewController viewController;
  /**
   * removeInlineTitleView removes entries from this list, so the list passed in must allow
   * removal.
   */
  private List<JSONObject> itemList = Collections.emptyList();
  public List<View> selectedChoices = Collections.emptyList();
  /**
   * -1 means no fixed height. Once set, by icons-only mode in the constructor or by the first grid
   * getView, it is never reset.
   */
  private int maxCellHeight = -1;

  public SayUIChoiceAdapter(Context context, List<JSONObject> itemList, SayUIChoiceInputInterface model,
                            SayUIChoiceInputViewController viewController) {
    this.context = context;
    this.itemList = itemList;
    this.choiceInputModel = model;
    this.viewController = viewController;

    // In icons-only mode the cell height is the model's icon display height, converted from dp to
    // pixels.
    if(choiceInputModel.displayChoiceIconsOnly()) maxCellHeight = viewController.getDpInPx(context, model.getIconDisplayHeight());
    notifyDataSetChanged();
  }

  public void updateItemList(List<JSONObject> choiceList) {
    this.itemList = choiceList;
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    JSONObject item = getItem(position);
    // optString returns "" for a missing key, so an item with no "type" falls through to
    // VIEW_TYPE_CHOICE_INPUT.
    String itemTpe = item.optString("type");

    if (itemTpe.equals("input")) {
      // Any "input" item becomes a ranking cell when the whole question is a ranking question.
      if(choiceInputModel.isRankingQuestion()) return VIEW_TYPE_RANKING_INPUT;
      else return VIEW_TYPE_CHOICE_INPUT;
    } else if (itemTpe.equals("inline")) {
      return VIEW_TYPE_INLINE_TITLE;
    } else if (itemTpe.equals("empty_grid")) {
      return VIEW_TYPE_EMPTY_GRID;
    }

    return VIEW_TYPE_CHOICE_INPUT;
  }

  @Override
  public int getViewTypeCount() {
    return VIEW_TYPE_COUNT;
  }

  @Override
  public int getCount() {
    return itemList.size();
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public JSONObject getItem(int position) {
    // Clamps instead of throwing: an empty list gives a new empty JSONObject, which renders as a
    // choice cell. With 3 items, position 5 gives item 2 and position -1 gives item 0.
    if (itemList.size() == 0) {
      return new JSONObject();
    }
    if (position >= itemList.size()) {
      return itemList.get(itemList.size() - 1);
    }
    if (position < 0) {
      return itemList.get(0);
    }
    return itemList.get(position);
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Prepare cell height to match grid width
    if(maxCellHeight == -1 && choiceInputModel.isGridView()) {
      // Grid cell height is computed once, from the screen width in pixels, using integer
      // division. Example: 1080 wide gives 540, then 540 / 4 = 135, times 3 = 405.
      DisplayMetrics displaymetrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(displaymetrics);
      maxCellHeight = displaymetrics.widthPixels / 2;
      maxCellHeight = (maxCellHeight / 4) * 3;      // Make the cells a little shorter than the width.
    }
    
    // getView always passes false, so ranking mode comes only from the item's view type.
    return getChoiceView(position, convertView, parent, false);
  }

  
  private View getChoiceView(int position, View convertView, ViewGroup parent, boolean forceRankingMode) {
    View choiceView = convertView;
    int viewType = getItemViewType(position);

    TextView itemLabel = null;
    ImageView itemImage = null;
    TextView rankingNumber = null;
    String itemId = null;
    ChoiceItemClickListener clickListener = null;


    JSONObject item = getItem(position);

    /*
    Possible views:
      VIEW_TYPE_INLINE_TITLE - for question text, subtitle or image.
      VIEW_TYPE_CHOICE_INPUT - single or multi-select questions.
      VIEW_TYPE_RANKING_INPUT - ranking questions.
      VIEW_TYPE_EMPTY_GRID - hidden filler cell in a grid.
     */

    // Usual margins
    int margins = viewController.getDpInPx(context, 1);
    int bottomMargins = viewController.getDpInPx(context, 10);
    
    // Forces ranking layout and the ranking-number display, even for a score of 0.
    if(forceRankingMode) viewType = VIEW_TYPE_RANKING_INPUT;

    // Only choice and ranking cells are recycled; inline titles and filler cells are rebuilt on
    // every call. The tag must be a ViewHolder, which holds because only the two input branches
    // below set tags on reused views.
    if (choiceView != null && viewType != VIEW_TYPE_INLINE_TITLE && viewType != VIEW_TYPE_EMPTY_GRID) {
      // If we're recycling a view
      ViewHolder holder = (ViewHolder) choiceView.getTag();
      itemLabel = holder.itemText;
      viewController.setCustomFontForView(context, itemLabel);
      itemImage = holder.itemImage;
      itemId = holder.itemId;
      // The recycled listener stays attached to the view; its itemId is rewritten further down for
      // the new item.
      clickListener = holder.clickListener;
      if(holder instanceof RankingViewHolder) {
        // Grab the ranking number.
        rankingNumber = ((RankingViewHolder)holder).rankingNumber;
        viewController.setCustomFontForView(context, rankingNumber);
      }
    } else {
      switch (viewType) {
        case VIEW_TYPE_INLINE_TITLE:
          // While the search bar is in use, the title and filler cells are replaced by a bare,
          // untagged View.
          if (viewController.isUsingSearchBar) {
            View spacer = new View(context);
            return spacer;
          }
          // inline title view.
          choiceView = getInlineTitleView(item);
          choiceView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
          break;
        case VIEW_TYPE_CHOICE_INPUT:
          // choice item view
          if(choiceInputModel.isGridView()) {
            choiceView = LayoutInflater.from(context).inflate(R.layout.say_ui_choice_grid_item, parent, false);
          }
          else {
            choiceView = LayoutInflater.from(context).inflate(R.layout.say_ui_choice_item, parent, false);
          }
          
          if(maxCellHeight != -1) {
            choiceView.getLayoutParams().height = maxCellHeight;
          }
          
          itemLabel = (TextView) choiceView.findViewById(R.id.choiceItemLabel);
          itemLabel.setTextColor(choiceInputModel.getColorForIdentifier("C9"));
          viewController.setCustomFontForView(context, itemLabel);
          itemImage = (ImageView) choiceView.findViewById(R.id.choiceItemImage);
          itemImage.setVisibility(View.GONE);
  
          if (item.optString("itemLabel") != null){
            itemLabel.setText(choiceInputModel.getHtmlText(item.optString("itemLabel")));
          }
  
          clickListener = new ChoiceItemClickListener();
          if (item.optString("id") != null) {
            itemId = item.optString("id");
            choiceView.setOnClickListener(clickListener);
          }
  
          // The holder keeps the label, image and listener so a recycled cell can be refilled
          // without further findViewById calls.
          choiceView.setTag(new ViewHolder(itemLabel, itemImage, itemId, clickListener));
          
          // Set a border, conditionally
          if (choiceInputModel.isGridView()) {
            viewController.setGradientColorsWithStroke(choiceView, margins, bottomMargins,
              choiceInputModel.getColorForIdentifier("C7"), choiceInputModel.getColorForIdentifier("C5"));
          } else  {
            choiceView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
          }
          break;
        case VIEW_TYPE_RANKING_INPUT:
          // ranking choice item view
          if(choiceInputModel.displayChoiceIconsOnly()) {
            choiceView = LayoutInflater.from(context).inflate(R.layout.say_ui_ranking_icon_only_choice_item, parent, false);
          }
          else if(choiceInputModel.isGridView()) {
            choiceView = LayoutInflater.from(context).inflate(R.layout.say_ui_ranking_choice_grid_item, parent, false);
          }
          else {
            choiceView = LayoutInflater.from(context).inflate(R.layout.say_ui_ranking_choice_item, parent, false);
          }
          
          if(maxCellHeight != -1) {
            choiceView.getLayoutParams().height = maxCellHeight;
          }


          itemLabel = (TextView) choiceView.findViewById(R.id.choiceItemLabel);
          itemLabel.setTextColor(choiceInputModel.getColorForIdentifier("C9"));
          viewController.setCustomFontForView(context, itemLabel);
          itemImage = (ImageView) choiceView.findViewById(R.id.choiceItemImage);
          itemImage.setVisibility(View.GONE);
  
          if (item.optString("itemLabel") != null){
            itemLabel.setText(choiceInputModel.getHtmlText(item.optString("itemLabel")));
          }

          rankingNumber = (TextView) choiceView.findViewById(R.id.ranking_number);
          rankingNumber.setTextColor(choiceInputModel.getColorForIdentifier("C5"));

          // In a grid, give the ranking number a stroked gradient; otherwise a solid background.
          if(choiceInputModel.isGridView()) {
            // In a grid, the ranking number's stroked gradient runs from C7 to C7 at 80% alpha; in
            // a list it gets a solid C7 background.
            viewController.setGradientColorsWithStroke(rankingNumber, margins, bottomMargins,
              choiceInputModel.getColorForIdentifier("C7"),
              viewController.adjustAlpha(choiceInputModel.getColorForIdentifier("C7"), 0.8f));
          } else  {
           rankingNumber.setBackgroundColor(choiceInputModel.getColorForIdentifier("C7"));
          }
  
          viewController.setCustomFontForView(context, rankingNumber);
  
          clickListener = new ChoiceItemClickListener();
  
          if (item.optString("id") != null) {
            itemId = item.optString("id");
            choiceView.setOnClickListener(clickListener);
          }
  
          // RankingViewHolder lets the recycle branch find the ranking number again.
          choiceView.setTag(new RankingViewHolder(itemLabel, itemImage, rankingNumber, itemId, clickListener));
          
          // Set a border, conditionally
          if (choiceInputModel.isGridView()) {
            viewController.setGradientColorsWithStroke(choiceView, margins, bottomMargins,
              choiceInputModel.getColorForIdentifier("C7"), choiceInputModel.getColorForIdentifier("C5"));
          } else  {
            choiceView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
          }
          
          
          break;
        case VIEW_TYPE_EMPTY_GRID:
          if (viewController.isUsingSearchBar) {
            View spacer = new View(context);
            return spacer;
          }
          choiceView = getEmptyGridView(item);
          break;
      }
    }

    // Runs for new and recycled input cells alike, so every field a previous item may have set is
    // overwritten for the current item.
    if (viewType == VIEW_TYPE_CHOICE_INPUT || viewType == VIEW_TYPE_RANKING_INPUT) {
      
      // If maxCellheight != -1, set the choice view dimensions to match the cell dimensions.
      if(maxCellHeight != -1) {
        choiceView.getLayoutParams().height = maxCellHeight;
      }


      if (item.optString("itemLabel") != null) {
        itemLabel.setText(choiceInputModel.getHtmlText(item.optString("itemLabel")));
      }

      if(choiceInputModel.isGridView()) {
        // In a grid, a cell with no label text hides the label so the icon gets the space.
        if(itemLabel.getText().length() == 0) itemLabel.setVisibility(View.GONE);
        else itemLabel.setVisibility(View.VISIBLE);
      }


      // Only a BitmapDrawable is shown. Without one, the image view stays visible but blank when
      // the question has choice icons, which keeps cells aligned; otherwise it is hidden and the
      // label gets 20dp left padding.
      Object icon = item.opt("itemImage");
      if (icon != null && icon instanceof BitmapDrawable) {
        Drawable image = (Drawable) icon;
        itemImage.setImageDrawable(image);
        itemImage.setVisibility(View.VISIBLE);
      } else {
        if (choiceInputModel.hasChoiceIcons()){
          // keep the image view visible, without an image
          itemImage.setVisibility(View.VISIBLE);
          itemImage.setImageDrawable(null);
        } else {
          itemImage.setVisibility(View.GONE);
          // add padding to the left
          itemLabel.setPadding(viewController.getDpInPx(context, 20), itemLabel.getPaddingTop(), itemLabel.getPaddingRight(), itemLabel.getPaddingBottom());
        }
        // Cleared so the icons-only block below does not resize an image view that shows nothing.
        itemImage = null;
      }

      if (item.optString("id") != null) {
        String id = item.optString("id");

        if(clickListener != null) clickListener.itemId = id;
        
        if(rankingNumber !=null) {
          // Check the ranking number.
          int rankingScore = choiceInputModel.getOrderNumber(id);
          if(rankingScore > 0 || forceRankingMode) {
            rankingNumber.setText(Integer.toString(rankingScore));
            rankingNumber.setVisibility(View.VISIBLE);
          }
          else rankingNumber.setVisibility(View.GONE);
        }
        else {

          // A checked choice gets C7 for the background or fill and C5 for the text.
          if (choiceInputModel.getCheckedState(id)){
  
            // set choice background color as selected
            if (choiceInputModel.isGridView()) {
              viewController.setGradientColorsWithStroke(choiceView, margins, bottomMargins,
                choiceInputModel.getColorForIdentifier("C7"), choiceInputModel.getColorForIdentifier("C7"));
            } else  {
              choiceView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C7"));
            }
            itemLabel.setTextColor(choiceInputModel.getColorForIdentifier("C5"));
          }

          else {
            // set choice background color to default, since a recycled view may still show the selected colors
            if (choiceInputModel.isGridView()) {
              // An unchecked choice gets the defaults back, C5 fill and C9 text, because a
              // recycled view may still show selected colors.
              viewController.setGradientColorsWithStroke(choiceView, margins, bottomMargins,
                choiceInputModel.getColorForIdentifier("C7"), choiceInputModel.getColorForIdentifier("C5"));
            } else  {
              choiceView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
            }
            itemLabel.setTextColor(choiceInputModel.getColorForIdentifier("C9"));
          }
        }
      } else {
        // reset choice background color to default
        if (choiceInputModel.isGridView()) {
          viewController.setGradientColorsWithStroke(choiceView, margins, bottomMargins,
            choiceInputModel.getColorForIdentifier("C7"), choiceInputModel.getColorForIdentifier("C5"));
        } else  {
          choiceView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
        }
        itemLabel.setTextColor(choiceInputModel.getColorForIdentifier("C9"));
      }
    }
    
    // Icon-only mode:
    // 1. hide the text
    // 2. let the image and its parent fill the cell, with the parent's background color set
    // 3. clear the image padding

    if(choiceInputModel.displayChoiceIconsOnly()) {
      // Applies to new and recycled cells. Inline title and filler views reach this point with
      // null label and image, so they are untouched.
      if(itemLabel != null) itemLabel.setVisibility(View.GONE);
      if(itemImage != null) {

        // Grab the parent.

        View itemParent = (View) itemImage.getParent();
        // The cast below requires the parent's layout params to be MarginLayoutParams. The 10
        // passed to setMargins is raw pixels, and ranking cells get no margins.
        if(itemParent != null) {
          ViewGroup.LayoutParams params = itemParent.getLayoutParams();
          params.height = ViewGroup.LayoutParams.MATCH_PARENT;
          params.width = ViewGroup.LayoutParams.MATCH_PARENT;

          // Add in margins
          if (viewType != VIEW_TYPE_RANKING_INPUT) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
          }
          itemParent.setLayoutParams(params);
          itemParent.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
        }
        
        ViewGroup.LayoutParams params = itemImage.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        itemImage.setLayoutParams(params);
        itemImage.setPadding(0,0,0,0);

      }

    }

    return choiceView;
  }

  private View getInlineTitleView(JSONObject item) {
    // The title is built top to bottom: the question text, then the subtitle, then an optional
    // question image, then optional hide-on-lookup info. Each part uses 20dp padding converted to
    // pixels.
    int padding = viewController.getDpInPx(context, 20);
    inlineTitleView = new LinearLayout(context);
    inlineTitleView.setOrientation(LinearLayout.VERTICAL);
    inlineTitleView.setPadding(0, 0, 0, padding);

    TextView questionText = viewController.getQuestionTextView(context,
            choiceInputModel.getHtmlQuestionText(), choiceInputModel.getColorForIdentifier("C2"));
    questionText.setPadding(padding, padding, padding, padding);
    inlineTitleView.addView(questionText);
    viewController.setCustomFontForView(context, questionText);

    String subtitle = choiceInputModel.getSubtitle().toString();
    // A non-empty validation error replaces the subtitle, so errors show in the title row.
    if(!choiceInputModel.getValidationErrorString().equals("")) subtitle = choiceInputModel.getValidationErrorString();
    TextView subtitleText = viewController.getSubtitleTextView(context,
            subtitle, choiceInputModel.getColorForIdentifier("C9"));
    subtitleText.setPadding(padding, 0, padding, 0);
    inlineTitleView.addView(subtitleText);
    viewController.setCustomFontForView(context, subtitleText);

    boolean hasQuestionImage = item.optBoolean("hasQuestionImage", false);
    if (hasQuestionImage) {
      imageView = viewController.getImageView(context);
      // With an image below it, the subtitle also gets bottom padding.
      subtitleText.setPadding(padding, 0, padding, padding);
      inlineTitleView.addView(imageView);
    }

    boolean showsHideOnLookupInfo = item.optBoolean("showHideOnLookupInfo", false);
    if (showsHideOnLookupInfo) {
      TextView hideOnLookupInfo = viewController.getHideOnLookupTextView(context,
              choiceInputModel.getHideOnLookupInfoText(), choiceInputModel.getColorForIdentifier("C9"));
      hideOnLookupInfo.setPadding(padding, padding, padding, padding);
      inlineTitleView.addView(hideOnLookupInfo);
      viewController.setCustomFontForView(context, hideOnLookupInfo);
    }
    
    // In a grid, span the full screen width
    if(choiceInputModel.isGridView()) {
      DisplayMetrics displaymetrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(displaymetrics);
      // In a grid, the title's width is set to the full screen width in pixels rather than to a
      // column width.
      AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(displaymetrics.widthPixels, AbsListView.LayoutParams.WRAP_CONTENT);
      inlineTitleView.setLayoutParams(layoutParams); 
    }

    return inlineTitleView;
  }

  private View getEmptyGridView(JSONObject item) {
    View emptyView = new View(context);

    // The filler is invisible, has zero width and takes the title's current height, which is 0 if
    // the title has not been laid out yet.
    emptyView.setVisibility(View.GONE);

    // Takes the height of the inline title view.
    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(0, inlineTitleView.getHeight());
    emptyView.setLayoutParams(layoutParams);

    return emptyView;
  }

  public void removeInlineTitleView() {
    // In a grid the second item is removed first so that index 0 still refers to the title. For
    // example, [title, x, a, b] becomes [title, a, b] and then [a, b]. Nothing is notified here,
    // so the caller must refresh the adapter.
    if(choiceInputModel.isGridView())itemList.remove(1);
    itemList.remove(0);
  }


  private class ChoiceItemClickListener implements View.OnClickListener {
    public String itemId;

    @Override
    public void onClick(View v) {
      // When the model rejects the selection, the list is not refreshed and no validation runs.
      if (!choiceInputModel.selectChoice(itemId)) {
        return;
      }

      if (choiceInputModel.hasSearchBar() && choiceInputModel.isHideOnLookupEnabled()) {
        // With a search bar and hide-on-lookup both on, the model is asked for a fresh list via
        // getItemList(true) before redrawing.
        updateItemList(choiceInputModel.getItemList(true));
      }

      notifyDataSetChanged();

      // re-validate the answer
      viewController.validateAnswer();
      // The question auto-advances only when the model validates the answer, auto-advance is on,
      // and at least one choice is checked; the controller's current answer is passed to the
      // next-button action.
      if (choiceInputModel.validateAnswer() && choiceInputModel.isAutoAdvance()
         && choiceInputModel.getCheckedCount() != 0) {
        choiceInputModel.invokeNextButton(viewController.getAnswer(), null);
      }
    }
  }

  private static  class ViewHolder {
    public final ImageView itemImage;
    public final TextView itemText;
    public final String itemId;
    public ChoiceItemClickListener clickListener;

    public ViewHolder(TextView itemText, ImageView itemImage, String itemId, ChoiceItemClickListener clickListener) {
      this.itemImage = itemImage;
      this.itemText = itemText;
      this.itemId = itemId;
      this.clickListener = clickListener;
    }
  }

  private static class RankingViewHolder extends ViewHolder {
    public TextView rankingNumber;
    
    public RankingViewHolder(TextView itemText, ImageView itemImage, TextView rankingNumber, String itemId, ChoiceItemClickListener clickListener) {
      super(itemText, itemImage, itemId, clickListener);
      this.rankingNumber = rankingNumber;
    }
  }
}
