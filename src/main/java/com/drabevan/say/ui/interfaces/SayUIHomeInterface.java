/*
 * Commands to a home screen: theme, top bar, badge and menu refreshes, survey list reload and
 * scroll, folder navigation, message view toggling, and an update for one survey id with a width.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUIHomeInterface {

    void updateTheme();
    void reloadSurveyList();
    void scrollSurveyListToTop();
    void setCurrentFolderID(int id);
    void setFolderNavigation(int mode);
    void updateItemWithSurveyId(String sid, double width);
    void stopSurveyListRefresh();
    void updateNotificationBadge(int num_unhandled);
    void menuIndicatorUpdated(boolean needUpdate);
    void menuListUpdated();
    void updateTopBarBackground();
    void toggleMessageView(boolean showMessages);
    void updateGeoButton();
}
