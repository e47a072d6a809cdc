/*
 * Holds four map carousel settings and fills them from the settings XML through an inner SAX-style
 * parser returned by createParser. The parser attaches end-text listeners to the children of the
 * MapCarouselSettings element, and each listener writes straight into this instance's fields. The
 * getters therefore return the defaults until parsing has run and the parsed values afterwards.
 * Blank or whitespace-only text leaves a field at its previous value.
 */
package com.belronor.android.framework.app.settings;

import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.map.AbstractWSIAppSettingsImpl;
import com.belronor.android.framework.map.AbstractWSIAppSettingsParser;
import com.belronor.wxlib.map.WSISettingsParser;
import com.belronor.wxlib.map.settings.WSIMapSettingsHolder;

/**
 * Implementation derived from
 * {@link com.belronor.android.framework.map.AbstractWSIAppSettingsImpl}
 */
public class WSIMapCarouselSettingsImpl extends AbstractWSIAppSettingsImpl implements
        WSIMapCarouselSettings {


    /**
     * These defaults are kept when the element or a child is absent or its text is blank.
     */
    private boolean isIncludeOfflineSites = false;
    private boolean isSmart = false;
    private boolean showCombinedMode = false;
    private String localRadarKey = "";

    WSIMapCarouselSettingsImpl(WSIApp app,
                               WSIMapSettingsHolder mapSettingsHolder,
                               SharedPreferences sharedPreferences) {
        super(app, mapSettingsHolder, sharedPreferences);
    }

    /**
     * The parser is an inner class, so the listeners it registers update this object's fields.
     */
    @Override
    public WSISettingsParser createParser() {
        return new WSIMapCarouselSettingsParser();
    }

    @Override
    public String getLocalRadarKey() {
        return localRadarKey;
    }

    @Override
    public boolean isIncludeOfflineSites() {
        return isIncludeOfflineSites;
    }

    @Override
    public boolean isSmart() {
        return isSmart;
    }

    @Override
    public boolean showCombinedMode() {
        return showCombinedMode;
    }

    /**
     * Parses the MapCarouselSettings element of the settings XML
     */
    private class WSIMapCarouselSettingsParser extends AbstractWSIAppSettingsParser {
        @Override
        protected void initSettingsElement(Element settings) {

            initMapCarouselSettingsElements(settings.getChild("MapCarouselSettings"));
        }


        private void initMapCarouselSettingsElements(Element mapCarouselSettings) {

            // A null MapCarouselSettings element means no listeners are attached, and every field
            // keeps its default.
            if (mapCarouselSettings == null) {
                return;
            }

            mapCarouselSettings.getChild("LocalRadarKey").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(final String value) {

                    // The key is stored trimmed, so " abc " becomes "abc".
                    if (!TextUtils.isEmpty(value.trim())) {

                        localRadarKey = value.trim();
                    }
                }
            });

            mapCarouselSettings.getChild("IncludeOfflineSites").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(final String value) {

                    // Whitespace-only text is ignored, but the comparison uses the untrimmed value
                    // and is case-sensitive: only exactly "TRUE" yields true, while "true" or "
                    // TRUE " yield false.
                    if (!TextUtils.isEmpty(value.trim())) {

                        //noinspection SimplifiableIfStatement
                        isIncludeOfflineSites = !TextUtils.isEmpty(value) && value.equals
                                ("TRUE");
                    }
                }
            });

            mapCarouselSettings.getChild("IsSmart").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(final String value) {

                    // Same rule as IncludeOfflineSites: only the exact text "TRUE" sets isSmart.
                    if (!TextUtils.isEmpty(value.trim())) {

                        //noinspection SimplifiableIfStatement
                        isSmart = !TextUtils.isEmpty(value) && value.equals
                                ("TRUE");
                    }
                }
            });

            mapCarouselSettings.getChild("ShowCombinedMode").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(final String value) {

                    // Same rule again: only the exact text "TRUE" turns showCombinedMode on.
                    if (!TextUtils.isEmpty(value.trim())) {

                        //noinspection SimplifiableIfStatement
                        showCombinedMode = !TextUtils.isEmpty(value) && value.equals
                                ("TRUE");
                    }
                }
            });
        }
    }
}
