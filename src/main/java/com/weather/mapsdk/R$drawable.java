package com.weather.mapsdk;

/**
 * Build-generated drawable resource IDs for map markers, radar sweep arms and tropical icons. The
 * values are fixed at build time, so refer to them by name and never store or compare the raw
 * numbers.
 */
public abstract class R$drawable {
    public static final int current_selected_location = 2131230945;
    public static final int local_radar_sweep_arm_blue = 2131231529;
    public static final int local_radar_sweep_arm_pink = 2131231530;
    public static final int local_radar_sweep_arm_white = 2131231531;
    public static final int map_earthquake_date1 = 2131231576;
    public static final int map_earthquake_date2 = 2131231577;
    public static final int map_earthquake_date3 = 2131231578;
    public static final int map_earthquake_date4 = 2131231579;
    public static final int map_lightning = 2131231599;
    /**
     * The stormcell and stormcell-arrow sets have no type2 entry, so code that picks an icon by
     * type number cannot assume every value from 0 to 5 exists.
     */
    public static final int map_stormcell_arrow_type0 = 2131231601;
    public static final int map_stormcell_arrow_type1 = 2131231602;
    public static final int map_stormcell_arrow_type3 = 2131231604;
    public static final int map_stormcell_arrow_type4 = 2131231605;
    public static final int map_stormcell_arrow_type5 = 2131231606;
    public static final int map_stormcell_type0 = 2131231609;
    public static final int map_stormcell_type1 = 2131231610;
    public static final int map_stormcell_type3 = 2131231612;
    public static final int map_stormcell_type4 = 2131231613;
    public static final int map_stormcell_type5 = 2131231614;
    public static final int map_trop_depression = 2131231616;
    public static final int map_trop_depression_past = 2131231617;
    /**
     * Numbered hurricane variants are separate constants; choose them by name rather than by
     * arithmetic on the IDs.
     */
    public static final int map_trop_hurricane = 2131231618;
    public static final int map_trop_hurricane1 = 2131231619;
    public static final int map_trop_hurricane2 = 2131231620;
    public static final int map_trop_hurricane3 = 2131231621;
    public static final int map_trop_hurricane4 = 2131231622;
    public static final int map_trop_hurricane5 = 2131231623;
    public static final int map_trop_hurricane_past = 2131231624;
    public static final int map_trop_hurricane_past1 = 2131231625;
    public static final int map_trop_hurricane_past2 = 2131231626;
    public static final int map_trop_hurricane_past3 = 2131231627;
    public static final int map_trop_hurricane_past4 = 2131231628;
    public static final int map_trop_hurricane_past5 = 2131231629;
    public static final int map_trop_tropical = 2131231630;
    public static final int map_trop_tropical_past = 2131231631;
    public static final int temperature_plot_icon = 2131231950;
}
