/*
 * The app settings the server returns, filled by a JSON parser that matches each field name to a
 * key of the same name. The top level holds a status code, an ad switch and the meta values. The
 * meta values carry the update information, the promoted apps, the ad ratios and the ad settings.
 */
package com.android.objects;

import java.util.ArrayList;

/**
 * The app data the server answers with; the field names are the JSON keys.
 */
public class ResponceData {
    public int statuscode;
    public int disabled_ad;
    public MetaValues meta_values;

    /**
     * Static, so a parser can build it without an enclosing ResponceData; any int key missing from
     * the JSON stays 0.
     */
    public static class MetaValues {
        public int update_app;
        public int current_version_code;
        public String update_url;
        public ArrayList<AddData> addDatas;
        public AdRatio ad_ratio;
        public int rate_us_count;
        public int rotate_data;
        public int show_progress;
        public int reload_ad_view;
        public String interstitial_position;
        public String direct_position;
        public String rotate_position;
        public String show_ad_after_days;
    }

    /** A promoted app. */
    public static class AddData {
        public String name;
        public String image;
        public String package_name;
    }

    /**
     * Both ratios stay 0 when their keys are absent from the JSON.
     */
    public static class AdRatio {
        public int google_ad_ratio;
        public int facebook_ad_ratio;
    }
}
