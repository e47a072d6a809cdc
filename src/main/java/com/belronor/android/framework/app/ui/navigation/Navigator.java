package com.belronor.android.framework.app.ui.navigation;

/**
 * Moves the app between its screens and dialogs; dialogs are built with the navigator that shows them.
 */
public interface Navigator {
}
