package com.belronor.android.framework.app.settings;

/**
 * WSI app settings interface to get map carousel data
 */

public interface WSIMapCarouselSettings extends WSIAppSettings {

    /**
     * LocalRadarKey
     *
     * @return the LocalRadarKey in settings file
     */
    public String getLocalRadarKey();

    /**
     * IncludeOfflineSites from settings file
     */
    public boolean isIncludeOfflineSites();

    /**
     * IsSmart from settings file
     */
    public boolean isSmart();

    /**
     * ShowCombinedMode from settings file
     */
    public boolean showCombinedMode();
}
