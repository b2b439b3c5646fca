/*
 * Holds a set of style attributes read from a binary stream, plus static helpers that turn
 * attribute strings into Android colors, pixel sizes, insets and gravity flags. A top-level
 * instance reads its attribute pairs and theme, then a count-prefixed list of child classes. Each
 * child is built by the single-argument constructor, which reads no children of its own, so the
 * tree is at most two levels deep. Callers look up values by the string keys declared below, then
 * convert them with parseColor, parsePixelValue, parseInsets or getRelativeIntValue. The dp and sp
 * conversions read display metrics from the application context, so that context must be set
 * before they run.
 */
package com.dorvovik.content;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import java.util.Arrays;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.ui.Insets;

/**
 * After construction, only the public styleTheme field can change, since the attribute and child
 * arrays are private and assigned only while the stream is parsed. All lookups are linear scans,
 * so cost grows with the attribute or child count.
 */
public class StyleClass extends ContentObject {
	/**
	 * Anchor values are independent bits and may be ORed together; for example
	 * ANCHOR_HCENTER|ANCHOR_TOP is 1|16 = 17. anchorToGravity converts any such combination, and
	 * bits above ANCHOR_BOTTOM are ignored there.
	 */
	public static final int ANCHOR_HCENTER=1;
	public static final int ANCHOR_VCENTER=1<<1;
	public static final int ANCHOR_LEFT=1<<2;
	public static final int ANCHOR_RIGHT=1<<3;
	public static final int ANCHOR_TOP=1<<4;
	public static final int ANCHOR_BOTTOM=1<<5;
	
	/**
	 * The ATTRIBUTE_ keys are matched exactly, case included, by getValue against the names read
	 * in parseAttributes; a key the class does not carry yields null rather than a default.
	 */
	public static final String ATTRIBUTE_QUESTION_TYPE = "type";
	
	public static final String ATTRIBUTE_BACKGROUND_COLOR = "bkg-clr";
	/**
	 * Keys ending in "img", like this one, are the ones getResourceAttribute returns whole as
	 * resource references.
	 */
	public static final String ATTRIBUTE_BACKGROUND_IMAGE = "bkg-img";
	public static final String ATTRIBUTE_BACKGROUND_ANCHOR = "bkg-anchor";
	public static final String ATTRIBUTE_TEXT_COLOR = "txt-clr";
	public static final String ATTRIBUTE_TEXT_COLOR_HIGHLIGHTED = "txt-clr-highlighted";
	/**
	 * Keys ending in "font", like this one, are the ones getResourceAttribute scans for a bitmap
	 * resource name.
	 */
	public static final String ATTRIBUTE_TEXT_FONT = "txt-font";
	
	public static final String ATTRIBUTE_BORDER_COLOR = "border-clr";
	public static final String ATTRIBUTE_BORDER_SIZE = "border-size";
	public static final String ATTRIBUTE_FONT_BOTTOM_PADDING = "font-bottom-pad";
	public static final String ATTRIBUTE_FONT_TOP_PADDING = "font-top-pad";
	public static final String ATTRIBUTE_BORDER_ROUND = "border-round";
	public static final String ATTRIBUTE_FORM_INPUT_STYLE = "form-input-style";
	public static final String ATTRIBUTE_INSIDE_TXT = "inside-txt";
	
	public static final String ATTRIBUTE_FORM_INSETS = "form-insets";
	
	public static final String ATTRIBUTE_TEXT2_COLOR = "txt2-clr";
	public static final String ATTRIBUTE_TEXT2_COLOR_HIGHLIGHTED = "txt2-clr-highlighted";
	public static final String ATTRIBUTE_TEXT2_FONT = "txt2-font";
	public static final String ATTRIBUTE_TEXT_LAYOUT = "text-layout";
	
	public static final String ATTRIBUTE_LABEL_COLOR = "lab-clr";
	public static final String ATTRIBUTE_LABEL_FONT = "lab-font";
	
	public static final String ATTRIBUTE_ITEM_BACKGROUND_COLOR = "item-bkg-clr";
	public static final String ATTRIBUTE_ITEM_BACKGROUND_COLOR_HIGHLIGHTED = "item-bkg-clr-highlighted";
	
	public static final String ATTRIBUTE_LIST_ALT_COLOR = "list-alt-clr";
	public static final String ATTRIBUTE_TEXTITEM_BACKGROUND_COLOR = "text-item-bkg-color";
	
	public static final String ATTRIBUTE_TITLE_BACKGROUND = "title-bkg-clr";
	public static final String ATTRIBUTE_TITLE_BACKGROUND_ANCHOR = "title-bkg-anchor";
	public static final String ATTRIBUTE_TITLE_BACKGROUND_TILE = "title-bkg-img";
	public static final String ATTRIBUTE_TITLE_FONT = "title-font";
	
	public static final String ATTRIBUTE_TITLE_TEXT_COLOR = "title-txt-clr";
	public static final String ATTRIBUTE_TITLE_PADDING = "title-padding";
	public static final String ATTRIBUTE_TITLE_TEXT_CENTER = "title-txt-align";
	public static final String ATTRIBUTE_TITLE_ICON = "title-icon";
	public static final String ATTRIBUTE_TITLE_IMAGE = "title-img";
	public static final String ATTRIBUTE_TITLE_SHADOW_COLOR = "title-shadow-clr";
	public static final String ATTRIBUTE_TITLE_NOSCROLL = "title-no-scroll";
	public static final String ATTRIBUTE_TITLE_BAR_COLOR = "title-bar-clr";
	public static final String ATTRIBUTE_TITLE_BUTTON_IMG = "title-button-img";
	public static final String ATTRIBUTE_TITLE_BUTTON_TARGET = "title-button-target";
	public static final String ATTRIBUTE_SUBTITLE_TEXT = "subtitle-text";
	public static final String ATTRIBUTE_SUBTITLE_TEXT_FONT = "subtitle-text-font";
	public static final String ATTRIBUTE_SUBTITLE_TEXT_COLOR = "subtitle-text-clr";
	public static final String ATTRIBUTE_SUB_HEADER_FLAG = "sub-header-flag";
	public static final String ATTRIBUTE_GRID_QUESTION_IDENTIFIER = "gridquestion";
	public static final String ATTRIBUTE_GRID_QUESTION_DENY_IF = "-deny-if";
	public static final String ATTRIBUTE_GRID_QUESTION_IF = "-if";
	
	public static final String ATTRIBUTE_IMAGE_ALT_TEXT_FONT = "alttxt-font";
	public static final String ATTRIBUTE_IMAGE_ALT_TEXT_BORDER_COLOR = "alttxt-border-clr";
	public static final String ATTRIBUTE_IMAGE_ALT_TEXT_BORDER_COLOR2 = "alttxt-border-clr2";
	public static final String ATTRIBUTE_MENU_ALT_NUM_LINES = "menu-alt-num-lines";
	
	public static final String ATTRIBUTE_TRANSITION_EFFECT = "transition";
	
	public static final String ATTRIBUTE_SELECTOR_COLOR = "sel-clr";
	public static final String ATTRIBUTE_SELECTOR_COLOR2 = "sel2-clr";
	public static final String ATTRIBUTE_SELECTOR_COLOR3 = "sel3-clr";
	public static final String ATTRIBUTE_SELECTOR_COLOR4 = "sel4-clr";
	public static final String ATTRIBUTE_SELECTOR_TEXTURE_IMAGE = "sel-txtr-img";
	public static final String ATTRIBUTE_SELECTOR_ROUND = "selector-round";
	public static final String ATTRIBUTE_SELECTOR_TEXT_COLOR = "sel-txt-clr";
	public static final String ATTRIBUTE_SELECTOR_TEXT2_COLOR = "sel-txt2-clr";
	public static final String ATTRIBUTE_SELECTOR_OUTLINE_COLOR = "sel-out-clr";
	public static final String ATTRIBUTE_SELECTOR_FULL_WIDTH = "sel-full-width-flag";
	
	public static final String ATTRIBUTE_CAMERA_APP_TYPE = "camera-app-type";
	public static final String ATTRIBUTE_IMAGE_INPUT_LIBRARY_LABEL = "image-input-library-label";
	public static final String ATTRIBUTE_IMAGE_INPUT_CAMERA_LABEL = "image-input-camera-label";
	public static final String ATTRIBUTE_IMAGE_INPUT_COMPRESSION_RATIO = "image-compression-ratio";
	public static final String ATTRIBUTE_IMAGE_INPUT_TAKE_PHOTO_TXT = "image-input-take-photo-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_TAP_TO_CHANGE_TXT = "image-input-tap-to-change-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_TAKE_PHOTO_IMAGE = "image-input-take-photo-img";
	public static final String ATTRIBUTE_IMAGE_INPUT_LAYOUT_BKG_COLOR = "image-input-layout-bkg-clr";
	public static final String ATTRIBUTE_VIDEO_INPUT_USE_COUNT_DOWN_TIMER = "video-input-use-count-down-timer";
	public static final String ATTRIBUTE_VIDEO_INPUT_LAYOUT_BKG_COLOR = "video-input-layout-bkg-clr";
	public static final String ATTRIBUTE_VIDEO_INPUT_SWITCH_BUTTON_ICON = "video-input-switch-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_STOP_BUTTON_ICON = "video-input-stop-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_BUTTON_ICON = "video-input-record-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_VIDEO_IMAGE = "video-input-record-video-img";
	public static final String ATTRIBUTE_VIDEO_INPUT_CAPTURE_TXT = "video-input-capture-txt";
	public static final String ATTRIBUTE_VIDEO_INPUT_CAMERA_LABEL = "video-input-camera-label";
	public static final String ATTRIBUTE_VIDEO_INPUT_TAP_TO_CHANGE_TXT = "video-input-tap-to-change-txt";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORDING_FINISHED_TXT = "video-input-recording-finished-txt";

	
	public static final String ATTRIBUTE_BUTTON_COLOR = "btn-clr";
	public static final String ATTRIBUTE_BUTTON_COLOR2 = "btn-clr2";
	public static final String ATTRIBUTE_BUTTON_COLOR3 = "btn-clr3";
	public static final String ATTRIBUTE_BUTTON_BORDER_COLOR = "btn-border-clr";
	public static final String ATTRIBUTE_BUTTON_COLOR_HIGHLIGHTED = "btn-clr-highlighted";
	public static final String ATTRIBUTE_BUTTON_TEXT_COLOR = "btn-txt-clr";
	public static final String ATTRIBUTE_BUTTON_TEXT_COLOR_HIGHLIGHTED = "btn-txt-clr-highlighted";
	public static final String ATTRIBUTE_BUTTON_FONT = "btn-font";
	
	public static final String ATTRIBUTE_SELECTOR_TEXTURE_PADDING = "sel-txtr-padding";
	
	public static final String ATTRIBUTE_FILL_COLOR = "fill-clr";
	
	public static final String ATTRIBUTE_TAB_TEXT_COLOR = "tab-txt-clr";
	public static final String ATTRIBUTE_TAB_SELECT_COLOR = "tab-select-clr";
	public static final String ATTRIBUTE_TAB_BKG_COLOR = "tab-bkg-color";
	public static final String ATTRIBUTE_TAB_DISABLED_BKG_COLOR = "tab-disabled-bkg-clr";
	
	public static final String ATTRIBUTE_LEGEND_OUTLINE_COLOR = "legend-out-clr";
	public static final String ATTRIBUTE_LEGEND_BKG_COLOR = "legend-bkg-clr";
	public static final String ATTRIBUTE_LEGEND_TEXT_COLOR = "legend-txt-clr";
	
	public static final String ATTRIBUTE_RANKING_NUMBER_COLOR = "ranking-number-clr";
	public static final String ATTRIBUTE_RANKING_NUMBER_FONT = "ranking-number-font";
	
	public static final String ATTRIBUTE_BUTTON_PADDING = "btn-pad";
	public static final String ATTRIBUTE_ITEM_PADDING = "item-pad";
	public static final String ATTRIBUTE_INLINE_ALTERNATIVES_FLAG = "inline-alt-flag";
	public static final String ATTRIBUTE_INLINE_TITLE_FLAG = "inline-title-flag";
	public static final String ATTRIBUTE_INLINE_TITLE_PADDING = "inline-title-padding";
	public static final String ATTRIBUTE_INLINE_TITLE_ALIGNMENT = "inline-title-alignment";
	public static final String ATTRIBUTE_INLINE_TITLE_TEXT_COLOR = "inline-title-txt-clr";
	public static final String ATTRIBUTE_INLINE_TITLE_TEXT_FONT = "inline-title-txt-font";
	public static final String ATTRIBUTE_INLINE_TITLE_BKG_COLOR = "inline-title-bkg-clr";
	public static final String ATTRIBUTE_INLINE_TITLE_BORDER_COLOR = "inline-title-border-clr";
	public static final String ATTRIBUTE_INLINE_TITLE_SHADOW_COLOR = "inline-title-shadow-clr";
	public static final String ATTRIBUTE_INLINE_TITLE_BOTTOM_PADDING = "inline-title-bottom-padding";
	
	public static final String ATTRIBUTE_SLIDER_COLOR = "slider-color";
	public static final String ATTRIBUTE_SLIDER_BKG_COLOR = "slider-bkg-color";
	public static final String ATTRIBUTE_SLIDER_CONTAINER_BKG_COLOR = "slider-container-bkg-color";
	public static final String ATTRIBUTE_SLIDER_CONTAINER_BORDER_COLOR = "slider-container-border-clr";
	public static final String ATTRIBUTE_SLIDER_CHOICE_COLOR = "slider-choice-clr";

	
	public static final String ATTRIBUTE_FORM_ITEM_MARGIN = "form-item-margin";
	
	public static final String ATTRIBUTE_CHOICE_STYLE = "choice-style";
	public static final String ATTRIBUTE_MENU_CELL_MARGIN = "menu-cell-margin";
	public static final String ATTRIBUTE_CHOICE_GRID_SELECTOR_INSETS = "choice-style-grid-selector-insets";
	public static final String ATTRIBUTE_CHOICE_GRID_ITEM_INSETS = "choice-style-grid-item-insets";
	public static final String ATTRIBUTE_CHOICE_GRID_ITEM_BKG_CLR = "choice-style-grid-item-bkg-clr";
	public static final String ATTRIBUTE_CHOICE_GRID_COLS = "choice-style-grid-cols";
	
	public static final String ATTRIBUTE_PAGE_SCROLL_IMAGE_MARGIN = "page-scroll-img-margin";
	public static final String ATTRIBUTE_PAGE_SCROLL_IMAGE_PADDING = "page-scroll-img-padding";
	
	public static final String ATTRIBUTE_PROGRESS_BAR_STYLE = "progress-style";
	public static final String ATTRIBUTE_PROGRESS_BAR_TEXT_COLOR = "progress-txt-clr";
	public static final String ATTRIBUTE_PROGRESS_BAR_BACKGROUND_COLOR = "progress-bkg-clr";
	public static final String ATTRIBUTE_PROGRESS_BAR_FONT = "progress-txt-font";
	public static final String ATTRIBUTE_PROGRESS_COLOR1 = "progress1-clr";
	public static final String ATTRIBUTE_PROGRESS_COLOR2 = "progress2-clr";
	public static final String ATTRIBUTE_PROGRESS_COLOR3 = "progress3-clr";
	
	public static final String ATTRIBUTE_RATING_BAR_STYLE = "rating-bar-style";
	public static final String ATTRIBUTE_COMMAND_LAYOUT = "command-layout";
	public static final String ATTRIBUTE_COMMAND_FONT = "cmd-font";
	public static final String ATTRIBUTE_LOADING_FONT= "load-font";
	public static final String ATTRIBUTE_COMMAND_BUTTON_BACKGROUND_ALPHA_DISABLED = "cmd-btn-bkg-alpha-disabled";
	public static final String ATTRIBUTE_COMMAND_TEXT_ALPHA_DISABLED = "cmd-txt-alpha-disabled";
	public static final String ATTRIBUTE_COMMAND_SKIP_TEXT = "cmd-skip-txt";
	public static final String ATTRIBUTE_COMMAND_CLOSE_TEXT = "cmd-close-txt";
	public static final String ATTRIBUTE_COMMAND_USE_FIRE_CMD_FLAG = "three-cmd-flag";
	public static final String ATTRIBUTE_COMMAND_NEXT_TEXT = "cmd-next-txt";
	public static final String ATTRIBUTE_COMMAND_BACKGROUND_TILE = "cmd-bkg-img";
	public static final String ATTRIBUTE_COMMAND_BACKGROUND_COLOR = "cmd-bkg-clr";
	public static final String ATTRIBUTE_COMMAND_TEXT_COLOR = "cmd-txt-clr";
	public static final String ATTRIBUTE_COMMAND_TEXT_COLOR_HIGHLIGHTED = "cmd-txt-clr-highlighted";
	public static final String ATTRIBUTE_COMMAND_BOTTOM_LEFT_BACKGROUND_COLOR = "cmd-bottomleft-bkg-clr";
	public static final String ATTRIBUTE_COMMAND_BOTTOM_LEFT_BACKGROUND_COLOR_HIGHLIGHTED = "cmd-bottomleft-bkg-clr-highlighted";
	public static final String ATTRIBUTE_COMMAND_BOTTOM_RIGHT_BACKGROUND_COLOR = "cmd-bottomright-bkg-clr";
	public static final String ATTRIBUTE_COMMAND_BOTTOM_RIGHT_BACKGROUND_COLOR_HIGHLIGHTED = "cmd-bottomright-bkg-clr-highlighted";
	public static final String ATTRIBUTE_COMMAND_MORE_ITEM_TEXT = "cmd-more-item-txt";
	public static final String ATTRIBUTE_COMMAND_BUTTON_BACKGROUND_COLOR = "cmd-btn-bkg-clr";
	public static final String ATTRIBUTE_COMMAND_BUTTON_BACKGROUND_COLOR_HIGHLIGHTED = "cmd-btn-bkg-clr-highlighted";
	public static final String ATTRIBUTE_COMMAND_BUTTON_BORDER_COLOR = "cmd-btn-border-clr";
	public static final String ATTRIBUTE_COMMAND_OUTLINE_COLOR = "cmd-out-clr";
	public static final String ATTRIBUTE_COMMAND_SELECTOR_TEXT_COLOR = "cmd-sel-txt-clr";
	public static final String ATTRIBUTE_COMMAND_ITEM_MARGIN = "cmd-item-margin";
	public static final String ATTRIBUTE_COMMAND_SELECTOR_COLOR = "cmd-sel-clr";
	public static final String ATTRIBUTE_COMMAND_SELECT_TEXT = "cmd-sel-txt";
	public static final String ATTRIBUTE_LOADING_IMG = "load-img";
	public static final String ATTRIBUTE_LOADING_TEXT = "load-txt";
	public static final String ATTRIBUTE_LOADING_ABORT = "load-abort";
	public static final String ATTRIBUTE_LOADING_TEXT_COLOR = "load-txt-clr";
	public static final String ATTRIBUTE_LOADING_OUTLINE_COLOR = "load-out-clr";
	public static final String ATTRIBUTE_LOADING_BACKGROUND_COLOR = "load-bkg-clr";
	
	public static final String ATTRIBUTE_MULTI_GRID_MUST_SELECT_TEXT = "multi-grid-must-select-txt";
	
	public static final String ATTRIBUTE_IMAGE_LOADING_IMG = "imgload-img";
	public static final String ATTRIBUTE_IMAGE_LOADING_TEXT = "imgload-txt";
	public static final String ATTRIBUTE_IMAGE_LOADING_BACKGROUND_COLOR = "imgload-bkg-clr";
	
	public static final String ATTRIBUTE_SCROLLBAR_ITEM_HEIGHT = "scrollbar-item-height";
	public static final String ATTRIBUTE_SCROLLBAR_BACKGROUND_COLOR = "scrl-bkg-clr";
	public static final String ATTRIBUTE_SCROLLBAR_COLOR = "scrl-clr";
	public static final String ATTRIBUTE_SHOW_BACK_COMMAND = "show-back-command";
	public static final String ATTRIBUTE_HIDE_COMMANDS = "show-cmdbar-flag";
	public static final String ATTRIBUTE_ITEM_INACTIVE_STYLE = "item-inactive-style";
	public static final String ATTRIBUTE_BAR_CHART_MODE = "bar-chart-mode";
	
	public static final String ATTRIBUTE_BEFORE_TXT = "before-txt";
	public static final String ATTRIBUTE_AFTER_TXT = "after-txt";
	public static final String ATTRIBUTE_OUTSIDE_TXT = "outside-txt";

	
	public static final String ATTRIBUTE_LIST_ITEM_SEPARATOR_HEIGHT = "list-sep-height";
	public static final String ATTRIBUTE_LIST_ITEM_SEPARATOR_COLOR = "list-sep-clr";
	public static final String ATTRIBUTE_LIST_ITEM_SEPARATOR_IMAGE = "list-sep-img";
	public static final String ATTRIBUTE_ENABLE_LIST_VIEW_FADING_EDGE = "enable-list-view-fading-edge";
	
	public static final String ATTRIBUTE_TABLE_CELL_COLOR = "tbl-cell-clr";
	public static final String ATTRIBUTE_TABLE_BORDER_COLOR = "tbl-border-clr";
	public static final String ATTRIBUTE_TABLE_PADDING = "tbl-padding";
	public static final String ATTRIBUTE_EXTRA_TEXT_1 ="extra-text1";
	public static final String ATTRIBUTE_EXTRA_TEXT_1_COLOR= "extra-text1-clr";
	public static final String ATTRIBUTE_EXTRA_TEXT_1_FONT="extra-text1-font";
	
	public static final String ATTRIBUTE_VIDEO_LOAD_TEXT = "video-load-txt";
	public static final String ATTRIBUTE_VIDEO_PLAY_IMG = "video-play-img";
	public static final String ATTRIBUTE_VIDEO_PLAY_LABEL = "video-play-label";
	public static final String ATTRIBUTE_BUFFERING_TEXT = "buffering-txt";
	
	public static final String ATTRIBUTE_SCROLL_TIME = "scroll-time";
	
	public static final String ATTRIBUTE_BANNER_IMAGE = "banner-ad-img";
	public static final String ATTRIBUTE_BANNER_BACKGROUND_IMAGE = "banner-ad-bkg-img";
	public static final String ATTRIBUTE_BANNER_TARGET = "banner-ad-target";
	
	public static final String ATTRIBUTE_BARCODE_FRAMING_IMAGE = "barcode-framing-img";
	public static final String ATTRIBUTE_BARCODE_SCANNING_TEXT = "barcode-scanning-text";
	public static final String ATTRIBUTE_BARCODE_RESULT_TEXT = "barcode-result-text";
	
	public static final String ATTRIBUTE_FILL_IN_ALL_FIELDS_TEXT = "fill-in-all-fields-txt";
	public static final String ATTRIBUTE_FILL_ALL_TEXT = "fill-all-txt";
	
	public static final String ATTRIBUTE_PADDING = "padding";
	
	public static final String ATTRIBUTE_DATA_TRANSFER_OVERLAY_TIMEOUT = "data-overlay-time";
	
	public static final String ATTRIBUTE_SCROLL_INDICATOR_TRANSPARENCY = "scroll-img-transparency";
	
	public static final String ATTRIBUTE_FULLSCREEN_FLAG = "fullscreen-flag";
	
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_TEXT="multitype-numinput-invalid-txt";
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_NUMBER_TEXT="multitype-numinput-invalidnum-txt";
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_NUMBER_MIN_TEXT="multitype-numinput-invalidnum-min-txt";
	public static final String ATTRIBUTE_MULTITYPE_NUM_INPUT_INVALID_NUMBER_MAX_TEXT="multitype-numinput-invalidnum-max-txt";
	public static final String ATTRIBUTE_NUM_INPUT_INVALID_NUMBER_TEXT="numinput-invalidnum-txt";
	public static final String ATTRIBUTE_POLLGRAPH_SUMMARY_LEGEND_TEXT = "pollgraph-summary-legend-text";
	
	public static final String ATTRIBUTE_INFO_TARGET="info-target";
	public static final String ATTRIBUTE_INFO_IMAGE="info-img";
	
	public static final String ATTRIBUTE_TOAST_ORIENTATION="toast-orientation";
	
	public static final String ATTRIBUTE_DATE_TIME_TXT="date-time-txt";
	
	public static final String ATTRIBUTE_FILE_BROWSER_FOLDER_IMAGE="fb-folder-img";
	public static final String ATTRIBUTE_FILE_BROWSER_FILE_IMAGE="fb-file-img";
	public static final String ATTRIBUTE_FILE_BROWSER_IMAGE_IMAGE="fb-image-img";
	public static final String ATTRIBUTE_FILE_BROWSER_VIDEO_IMAGE="fb-video-img";
	public static final String ATTRIBUTE_FILE_BROWSER_AUDIO_IMAGE="fb-audio-img";
	
	public static final String ATTRIBUTE_DISABLED_ITEM_BKG_ALPHA="disabled-item-bkg-alpha";
	public static final String ATTRIBUTE_DISABLED_ITEM_TXT_ALPHA="disabled-item-txt-alpha";
	
	public static final String ATTRIBUTE_TIME_TXT="time-txt";
	public static final String ATTRIBUTE_DATE_TXT="date-txt";
	
	public static final String ATTRIBUTE_ITEM_NOT_SELECTABLE_TEXT_COLOR="item-not-selectable-txt-clr";
	public static final String ATTRIBUTE_TEXT_TYPE="text-type";
	
	public static final String ATTRIBUTE_TEXT_INPUT_EMAIL_ADDRESS_INVALID="textinput-email-invalid-txt";
	public static final String ATTRIBUTE_TEXT_INPUT_SHOW_FOCUSED_BORDER="textinput-show-focused-border";
	public static final String ATTRIBUTE_TEXT_INPUT_BORDER_COLOR_FOCUSED="textinput-border-clr-focused";
	public static final String ATTRIBUTE_TEXT_INPUT_WRITE_MORE_TEXT="textinput-writemore-txt";
	
	public static final String ATTRIBUTE_CHOICE_ICON_WIDTH="choice-icon-width";
	public static final String ATTRIBUTE_CHOICE_SHOW_DEFAULT_COMMAND="choice-show-default-command";
	public static final String ATTRIBUTE_CHOICE_INPUT_SHOW_CHECKBOX_FLAG="choice-checkbox-flag";
	public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_WITH_NUMKEY_FLAG="choice-num-select-flag";
	public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_COMMAND="choice-answer-cmd";
	public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_SELECTS_FLAG="choice-answer-selects-flag";
	
	public static final String ATTRIBUTE_CHECKED_ITEM_BKG_COLOR = "checked-item-bkg-clr";
	public static final String ATTRIBUTE_CHECKED_BOX_IMG= "checked-img";
	public static final String ATTRIBUTE_UNCHECKED_BOX_IMG= "unchecked-img";
	
	public static final String ATTRIBUTE_DATE_INPUT_DISABLE_YEAR_INPUT = "dateinput-disable-year-input";
	
	public static final String ATTRIBUTE_TEXT_ICON_LAYOUT_IMG = "text-icon-layout-img";
	public static final String ATTRIBUTE_TEXT_ICON_LAYOUT_PADDING = "text-icon-layout-padding";
	public static final String ATTRIBUTE_MENU_ICON_MODE = "menu-icon-mode";
	public static final String ATTRIBUTE_MENU_ICON_SIZE = "menu-icon-size";
	public static final String ATTRIBUTE_MENU_ICON_WIDTH = "menu-icon-width";
	public static final String ATTRIBUTE_MENU_ICON_HEIGHT = "menu-icon-height";
	public static final String ATTRIBUTE_MENU_ICON_MAX_WIDTH = "menu-icon-max-width";
	public static final String ATTRIBUTE_MENU_ICON_MAX_HEIGHT = "menu-icon-max-height";
	public static final String ATTRIBUTE_MENU_ICON_INSETS = "menu-icon-insets";
	
	public static final String ATTRIBUTE_IMAGE_DENSITY = "image-density";
	
	public static final String ATTRIBUTE_DISABLED_STYLE = "disabled-style";
	
	public static final String ATTRIBUTE_CHECKED_ITEM_TXT_COLOR= "checked-item-txt-clr";
	public static final String ATTRIBUTE_CHECKED_ITEM_FONT= "checked-item-font";
	
	public static final String ATTRIBUTE_MENU_TEXT_ALIGN = "menu-txt-align";

	
	public static final String ATTRIBUTE_IMAGE_VIEWER_SHOW_LABEL = "show-img-label";
	
	public static final String ATTRIBUTE_PAGE_SCROLL_UP_IMAGE="page-scroll-up-img";
	public static final String ATTRIBUTE_PAGE_SCROLL_DOWN_IMAGE="page-scroll-down-img";
	public static final String ATTRIBUTE_PAGE_SCROLL_UP_ALIGN="page-scroll-up-align";
	public static final String ATTRIBUTE_PAGE_SCROLL_DOWN_ALIGN="page-scroll-down-align";
	public static final String ATTRIBUTE_PAGE_SCROLL_DOWN_ENABLED = "page-scroll-down-enabled";
	public static final String ATTRIBUTE_PAGE_SCROLL_UP_ENABLED = "page-scroll-up-enabled";
	public static final String ATTRIBUTE_PAGE_SCROLL_BACKGROUND_COLOR = "page-scroll-bkg-clr";
	public static final String ATTRIBUTE_SHOW_PAGE_SCROLL_BUTTONS = "show-page-scroll-buttons";
	
	public static final String ATTRIBUTE_SCROLL_DOWN_INDICATOR_IMAGE = "scroll-down-img";
	public static final String ATTRIBUTE_SCROLL_DOWN_TEXT="scroll-down-text";
	public static final String ATTRIBUTE_MUST_SCROLL_DOWN_FLAG = "must-scroll-down-flag";
	
	public static final String ATTRIBUTE_MENU_SELECTOR_HEIGHT = "sel-height";
	public static final String ATTRIBUTE_MENU_CELL_ACCESSORY = "menu-cell-accessory";
	public static final String ATTRIBUTE_MENU_CELL_ACCESSORY_IMAGE = "menu-cell-accessory-img";
	public static final String ATTRIBUTE_MENU_CELL_PADDING="menu-cell-padding";
	public static final String ATTRIBUTE_MENU_LAYOUT="menu-layout";
	public static final String ATTRIBUTE_MENU_SELECTOR_ICON="sel-img";
	public static final String ATTRIBUTE_MENU_LEFT_WIDTH="menu-left-width";
	public static final String ATTRIBUTE_MENU_ROW_HEIGHT="menu-row-height";
	public static final String ATTRIBUTE_MENU_ITEM_TYPE="menu-item-type";
	public static final String ATTRIBUTE_MENU_ITEM_VISIBLE="menu-item-visible";
	public static final String ATTRIBUTE_MENU_WRAPPING_FLAG="menu-wrap-flag";
	public static final String ATTRIBUTE_MIN_SELECT_TEXT = "min-select-txt";
	public static final String ATTRIBUTE_MAX_SELECT_TEXT = "max-select-txt";
	public static final String ATTRIBUTE_MUST_MOVE_SLIDERS_TEXT="must-move-sliders-txt";
	public static final String ATTRIBUTE_MUST_MEET_TOTAL_TEXT="must-meet-total-txt";
	public static final String ATTRIBUTE_SHOW_QUESTION_ID="show-question-id";
	public static final String ATTRIBUTE_SHOW_PREVIOUS_ANSWER="show-previous-answer";
	
	public static final String ATTRIBUTE_FORCE_SCROLL_DOWN_TEXT="force-scroll-down-text";
	
	public static final String ATTRIBUTE_TOTALS_MINMAX_TEXT = "totals-minmax-txt";
	
	public static final String ATTRIBUTE_QUIZ_PREVIOUS_RESET="quiz-previous-reset";
	public static final String ATTRIBUTE_QUIZ_JUMP_RESET="quiz-jump-reset";
	
	public static final String ATTRIBUTE_SINGLE_GRID_MUST_SELECT_TEXT = "single-grid-must-select-txt";
	
	public static final String ATTRIBUTE_CHOICE_NO_SELECTION_TEXT ="choice-no-selection-txt";
	
	
	public static final String ATTRIBUTE_MUST_ENTER_MIN_CHAR_TEXT="must-enter-minchar-txt";
	public static final String ATTRIBUTE_SMOOTH_SCROLLBAR_ENABLED = "smooth-scrollbar-enabled";
	
	public static final String ATTRIBUTE_INVALID_DATETIME_TXT ="invalid-datetime-txt";
	public static final String ATTRIBUTE_INVALID_DATETIME_SINGLEVALUE_TXT="invalid-datetime-singlevalue-txt";
	public static final String ATTRIBUTE_DATE_INPUT_FUTURE_DATE_TEXT="dateinput-future-date-txt";
	public static final String ATTRIBUTE_DATE_INPUT_TOO_EARLY_DATE_TEXT="dateinput-too-early-txt";
	public static final String ATTRIBUTE_DATE_INPUT_TOO_LATE_DATE_TEXT="dateinput-too-late-txt";
	public static final String ATTRIBUTE_MINUTE_INTERVAL="minute-interval";
	
	public static final String ATTRIBUTE_AUDIO_RECORDING_TEXT ="arec-recording-txt";
	public static final String ATTRIBUTE_AUDIO_RECORDED_TEXT ="arec-recorded-txt";
	public static final String ATTRIBUTE_AUDIO_REC_UPLOADING_TEXT= "arec-uploading-txt";
	public static final String ATTRIBUTE_AUDIO_REC_READY_TEXT= "arec-ready-txt";
	public static final String ATTRIBUTE_AUDIO_REC_STOPPING_TEXT= "arec-stopping-txt";
	public static final String ATTRIBUTE_AUDIO_REC_PLAYING_TEXT= "arec-playing-txt";
	
	public static final String ATTRIBUTE_CHOICE_QUIZNEXT_DELAY ="choice-quiznext-delay";
	
	public static final String ATTRIBUTE_SEARCH_BAR_CANCEL_BUTTON_TXT="search-bar-cancel-button-txt";
	public static final String ATTRIBUTE_SEARCH_BAR_HINT_TXT="search-bar-hint-txt";
	
	/**
	 * The static pixel helpers reach display metrics through this context, so they throw a
	 * NullPointerException if currentApp has not been set yet.
	 */
	public static Context getContext() {
		return Re4ctorApplication.currentApp;
	}
	
	/**
	 * Resolves either an absolute integer or a percentage of maxValue. A null value throws a
	 * NullPointerException at endsWith.
	 */
	public static int getRelativeIntValue(String value, int maxValue) {
		// Percent form multiplies before dividing, so integer truncation happens only once: "25%"
		// of 480 gives 25*480/100 = 120, and "33%" of 10 gives 330/100 = 3.
		if (value.endsWith("%")) {
			return Integer.parseInt(value.substring(0, value.length()-1)) * maxValue / 100;
	 	}
		// Without a trailing %, the whole string must be an integer. Decimals, spaces or unit
		// suffixes make parseInt throw a NumberFormatException, which is not caught here.
		return Integer.parseInt(value);
	}
	
	/**
	 * Returns defaultValue for a null value or any string Color rejects, so callers can pass the
	 * result of getValue directly.
	 */
	public static Integer parseColor(String value, Integer defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Stored colors carry no leading '#', so it is added here. Six hex digits give an
			// opaque color, as in "FF0000" becoming 0xFFFF0000, and eight digits supply the alpha
			// first.
			return Color.parseColor("#"+value);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}
	
	// Accepts one to four values, in the order top, right, bottom, left.
	public static Insets parseInsets(String value, Insets defaultValue) {
		Insets result;
		try {
			// Tokens are split on single spaces. A null value throws inside the try and ends in
			// the default through the catch below.
			String[] values = value.split(" ");
			int top = 0;
			int bottom = 0;
			int left = 0;
			int right = 0;
			// -1 is the failure sentinel of parsePixelValue, and tokens without a unit are taken
			// as dp. One unparseable token makes the whole result the default rather than a
			// partial inset.
			int v1 = parsePixelValue(values[0], -1, "dp");
			if (v1 == -1) {
				return defaultValue;
			}
			// A single value applies to all four sides; for example, "6" at density 2 makes every
			// side 6*2 = 12 px.
			if (values.length == 1) {
				bottom = top = right = left = v1;
			} else {
				int v2 = parsePixelValue(values[1], -1, "dp");
				if (v2 == -1) {
					return defaultValue;
				}
				// Two values: the first is vertical and the second horizontal. At density 1, "4 8"
				// gives top=bottom=4 and left=right=8.
				if (values.length == 2) {
					top = bottom = v1;
					right = left = v2;
				} else {
					int v3 = parsePixelValue(values[2], -1, "dp");
					if (v3 == -1) {
						return defaultValue;
					}
					// Three values: the middle one covers both left and right, as in CSS
					// shorthand.
					if (values.length == 3) {
						top = v1;
						right = left = v2;
						bottom = v3;
					} else {
						// With four or more tokens, only the first four are read and the rest are
						// ignored.
						int v4 = parsePixelValue(values[3], -1, "dp");
						if (v4 == -1) {
							return defaultValue;
						}
						top = v1;
						right = v2;
						bottom = v3;
						left = v4;
					}
				}				
			}
			result = new Insets(top, right, bottom, left);
		} catch (Exception e) {
			Console.println("Invalid formatted insets", e);
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Converts a size string with an optional dp, sp or px suffix into whole device pixels.
	 * Returns defaultValue when the number part does not parse.
	 */
	public static int parsePixelValue(String value, int defaultValue, String defaultUnit) {
		String unit = null;
		// Only the string's ending decides the unit, and the three checks cannot both match, since
		// a string has one ending. The suffix is case sensitive, so "12DP" keeps its letters and
		// fails to parse.
		if (value.endsWith("dp")) {
			unit = "dp";
		}
		if (value.endsWith("sp")) {
			unit = "sp";
		}
		if (value.endsWith("px")) {
			unit = "px";
		}
		// A value without a recognised suffix uses defaultUnit. That unit must then be non-null,
		// or the equals call below throws a NullPointerException that the NumberFormatException
		// catch does not handle.
		if (unit != null) {
			value = value.substring(0, value.length() - unit.length());
		} else {
			unit = defaultUnit;
		}
		try {
			// dp scales by display density and sp by the scaled font density. px, or any other
			// defaultUnit, is only rounded, so "2.6px" gives 3.
			float dpValue = Float.parseFloat(value);
			if (unit.equals("dp")) {
				return getScaledPixelValue(Float.parseFloat(value));
			} else if (unit.equals("sp")) {
				return getScaledFontSizePixelValue(Float.parseFloat(value));
			} else {
				return Math.round(dpValue);
			}
		} catch (NumberFormatException e) {
			// The logged value already has its suffix removed, so "abcdp" is reported as "abc".
			Console.println("Warning: Could not parse value "+value);
			return defaultValue;
		}
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to nearest for non-negative input; for example, 7dp at
	 * density 1.5 is 10.5 + 0.5 = 11.0, giving 11. Negative results are truncated toward zero
	 * instead.
	 */
	public static int getScaledPixelValue(float dpValue) {
	    final float scale = getContext().getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * scaledDensity includes the user's system font scale, so sp sizes grow with that setting
	 * while dp sizes from getScaledPixelValue do not.
	 */
	public static int getScaledFontSizePixelValue(float dpValue) {
	    final float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
	    return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Child classes of a top-level class. This stays null for classes built with the
	 * single-argument constructor, and also when the child count or the array could not be read.
	 */
	private StyleClass[] styleClasses;
	/**
	 * Parallel to attributeValues: index i of one pairs with index i of the other. Both are
	 * created together in parseAttributes with the same length.
	 */
	private String[] attributeNames;
	private String[] attributeValues;
	
	/**
	 * Read as the last field of every attribute block, after all name/value pairs.
	 */
	public String styleTheme;

	
	/**
	 * Builds a child class. After the superclass reads its part of the stream, only the attribute
	 * block is read, so a child never holds children. Errors propagate, and the top-level
	 * constructor then trims its child array.
	 */
	public StyleClass(DataInputWrapper data) {
		super(data);
		parseAttributes(data);
	}
	
	/**
	 * A top-level class. Attributes are read first, then a count-prefixed list of child classes.
	 * An exception during the child read is logged and only the children read in full are kept,
	 * so construction still completes with the attributes already read.
	 */
	public StyleClass(String identifier, DataInputWrapper data) {
		// This superclass constructor gets no stream, so the stream must start directly at the
		// attribute block.
		super(identifier);
		// This call sits outside the try, so a failure while reading the attributes leaves the
		// constructor with an exception instead of a partial object.
		parseAttributes(data);
		try{				
			parseStyleClass(data);				
			}
		catch(Exception exc){
			Console.println("Could not read style classes", exc);
			// styleClasses is null if readInt or the allocation failed. Otherwise, the slot of the
			// failing child and every later slot are still null.
			if (styleClasses != null) {
				int count = 0;
				// Counts the leading non-null entries. If the third of five children throws,
				// entries 0 and 1 are set and count stops at 2.
				while (count < styleClasses.length && styleClasses[count] != null) {
					count++;
				}
				// Trims the array so that indexing from 0 to getStyleClassCount()-1 never meets a
				// null slot.
				styleClasses = Arrays.copyOf(styleClasses, count);
			}
		}
	}
	
	/**
	 * Layout: an int count, then that many child records, read strictly in stream order.
	 */
	private void parseStyleClass(DataInputWrapper data) {
		int len = data.readInt();
		styleClasses = new StyleClass[len];
		for (int i=0;i<styleClasses.length;i++) {
			// The slot is assigned only after a child's constructor returns, so a child that
			// throws leaves its slot null. The trimming in the top-level constructor relies on
			// this.
			styleClasses[i] = new StyleClass(data);			
		}
	}
	
	/**
	 * Layout: a short count, then that many name/value UTF string pairs, then one theme string.
	 * Reading them in any other order would misalign every later field.
	 */
	private void parseAttributes(DataInputWrapper data) {
		// The count sizes both arrays, which keeps the name and value indexes aligned.
		int len = data.readShort();
		attributeNames = new String[len];
		attributeValues = new String[len];
		for (int i=0;i<attributeNames.length;i++) {
			attributeNames[i] = data.readUTF();
			attributeValues[i] = data.readUTF();
		}
		
		styleTheme = data.readUTF();
	}
	
	/**
	 * Scans the names in stream order, so with duplicate names the first value wins. Returns null
	 * for an absent or null name.
	 */
	public String getValue(String name) {
		for (int i=0;i<attributeNames.length;i++) {
			if (attributeNames[i].equals(name)) {
				return attributeValues[i];
			}
		}
		return null;
	}

	/**
	 * Gives the bound for getAttributeName and getAttributeValue, whose indexes must run from 0 to
	 * count-1, or they throw ArrayIndexOutOfBoundsException.
	 */
	public int getAttributeCount() {
		return attributeNames.length;
	}
	
	public String getAttributeName(int index) {
		return attributeNames[index];
	}
	
	public String getAttributeValue(int index) {
		return attributeValues[index];
	}
	
	/**
	 * Extracts the resource reference held by the attribute at index, or null when that attribute
	 * names none. The attribute name's suffix decides how the value is read.
	 */
	public String getResourceAttribute(int index) {
		String attrName = getAttributeName(index);
		String attrValue = getAttributeValue(index);
		// For font attributes, only values starting with "bitmap" carry a resource; other font
		// values fall through to null.
		if (attrName.endsWith("font")) {
			if (attrValue.startsWith("bitmap")) {
				// The resource name is the token between the first and second spaces, so "bitmap
				// big 14" yields "big". A value with fewer than two spaces yields null.
				int resid1 = attrValue.indexOf(" ");
				if (resid1 < 0) {
					return null;
				}
				int resid2 = attrValue.indexOf(" ", resid1 + 1);
				if (resid2 < 0) {
					return null;
				}
				return attrValue.substring(resid1 +1, resid2);
			}
		} else if (attrName.endsWith("img")) {
			return attrValue;
		}
		return null;
	}
	
	/**
	 * Returns the first child whose object id equals identifier. Returns null when there is no
	 * match or when the class has no child array.
	 */
	public StyleClass getStyleClass(String identifier) {
		if (styleClasses==null) {
			return null;
		}
		for (int i=0;i<styleClasses.length;i++) {
			if (styleClasses[i].getObjectId().equals(identifier)) {
				return styleClasses[i];
			}
		}
		return null;
	}
	
	/**
	 * Safe to call on any instance; it returns 0 for child classes and for top-level classes whose
	 * child list failed to load.
	 */
	public int getStyleClassCount() {
		return styleClasses == null ? 0 : styleClasses.length;
	}
	
	/**
	 * Only valid for 0 <= index < getStyleClassCount(). When the child array is null, this throws
	 * a NullPointerException instead of an index error.
	 */
	public StyleClass getStyleClass(int index) {
		return styleClasses[index];
	}

	@Override
	public int getObjectType() {
		return 27;
	}
	
	/**
	 * Translates the ANCHOR_ bit set into an Android Gravity value, OR-ing one Gravity constant
	 * per set bit.
	 */
	public static int anchorToGravity(int anchor) {
		// Starts at 0, which is Gravity.NO_GRAVITY, so an anchor of 0 returns no gravity.
		int gravity = 0;
		if ((anchor & ANCHOR_HCENTER) != 0) {
			gravity |= Gravity.CENTER_HORIZONTAL;
		}
		if ((anchor & ANCHOR_VCENTER) != 0) {
			gravity |= Gravity.CENTER_VERTICAL;
		}
		if ((anchor & ANCHOR_LEFT) != 0) {
			// Conflicting bits are ORed with no precedence and combine by Gravity's bit layout.
			// LEFT with RIGHT gives Gravity.FILL_HORIZONTAL, and HCENTER with LEFT gives plain
			// LEFT.
			gravity |= Gravity.LEFT;
		}
		if ((anchor & ANCHOR_RIGHT) != 0) {
			gravity |= Gravity.RIGHT;
		}
		if ((anchor & ANCHOR_TOP) != 0) {
			gravity |= Gravity.TOP;
		}
		if ((anchor & ANCHOR_BOTTOM) != 0) {
			gravity |= Gravity.BOTTOM;
		}
		return gravity;
	}
}
