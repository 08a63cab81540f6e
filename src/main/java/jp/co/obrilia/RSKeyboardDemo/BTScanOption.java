/*
 * Shows a settings screen loaded from the setting XML resource, where each list setting displays
 * its current choice as its summary text. onStart fills the summaries of the suffix-mode list and
 * of the paired per-barcode-type suffix-key lists. While the screen is in the foreground, a
 * shared-preference listener refreshes the summary of whichever key changed. Two mapping methods
 * turn stored values "0" to "8" into string resources, with a fallback label for any other value.
 */
package jp.co.obrilia.RSKeyboardDemo;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * BT Scan Option Class
 */
public class BTScanOption extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Every key looked up later in this class is expected to be a ListPreference in this resource,
     * because each lookup result is cast and used directly.
     */
    public void onCreate (Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
    
    /**
     * Summaries are rebuilt on every start, so the screen shows the stored values rather than the
     * static summaries from the XML.
     */
    public void onStart () { 
        super.onStart();
        
        // SUFFIX_SELECT
        ListPreference lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_select");
        // Only suffix_select goes through the mode mapping; every other list below uses the key
        // mapping.
        lp.setSummary(GetSuffixSelectStr(lp.getValue()));
        
        // SUFFIX_ALL1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_all_1");
        // Each barcode type has a _1 and a _2 entry, both mapped through GetSuffixKeyStr; for
        // example, a stored "2" shows label_suffix_tab.
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ALL2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_all_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_JAN13_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_jan13_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_JAN13_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_jan13_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_JAN8_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_jan8_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_JAN8_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_jan8_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_UPCA_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_upca_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_UPCA_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_upca_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_UPCE_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_upce_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_UPCE_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_upce_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_NW7_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_nw7_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_NW7_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_nw7_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_CODE39_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_code39_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_CODE39_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_code39_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_CODE93_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_code93_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_CODE93_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_code93_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_CODE128_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_code128_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_CODE128_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_code128_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF6_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf6_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF6_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf6_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF14_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf14_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF14_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf14_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF16_1
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf16_1");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        // SUFFIX_ITF16_2
        lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_itf16_2");
        lp.setSummary(GetSuffixKeyStr(lp.getValue()));
    }
    
    /**
     * Does nothing beyond the superclass call.
     */
    public void onDestroy () {
        super.onDestroy();
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the removal in onPause, so changes reach this activity only
        // between onResume and onPause; onStart covers values changed while it was not listening.
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the listener registered in onResume so it does not outlive the visible screen.
        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the changed key: the mode list uses mode labels, check_text_out is
        // skipped, and every other key is treated as a suffix-key list.
        if ( key.equals("suffix_select") ){
            ListPreference lp = (ListPreference)this.getPreferenceScreen().findPreference("suffix_select");
            lp.setSummary(GetSuffixSelectStr(lp.getValue()));
        } else if ( key.equals("check_text_out") ){
            // not a list preference; no summary to update
        } else {
            // This cast relies on every remaining key that can change on this screen being a
            // ListPreference holding a suffix-key value.
            ListPreference lp = (ListPreference)this.getPreferenceScreen().findPreference(key);
            lp.setSummary(GetSuffixKeyStr(lp.getValue()));
        }
    }
    
    /**
     * Maps the suffix mode: "0" gives label_suffix_select_non, "1" gives label_suffix_select_all,
     * "2" gives label_suffix_select_type, and anything else gives label_non_setting.
     */
    private String GetSuffixSelectStr ( String value ) {
        Resources rs = this.getResources();
        if ( value.equals("0") ) {
            return rs.getString(R.string.label_suffix_select_non);
        } else if ( value.equals("1") ) {
            return rs.getString(R.string.label_suffix_select_all);
        } else if ( value.equals("2") ) {
            return rs.getString(R.string.label_suffix_select_type);
        } else {
            return rs.getString(R.string.label_non_setting);
        }
    }
    
    /**
     * Maps suffix key values "0" to "8" in order to the non, enter, tab, left, up, right, down,
     * space and comma labels; for example, "3" gives label_suffix_left, while "9" falls through to
     * label_non_setting.
     */
    private String GetSuffixKeyStr ( String value ) {
        Resources rs = this.getResources();
        if ( value.equals("0") ) {
            return rs.getString(R.string.label_suffix_non);
        } else if ( value.equals("1") ) {
            return rs.getString(R.string.label_suffix_enter);
        } else if ( value.equals("2") ) {
            return rs.getString(R.string.label_suffix_tab);
        } else if ( value.equals("3") ) {
            return rs.getString(R.string.label_suffix_left);
        } else if ( value.equals("4") ) {
            return rs.getString(R.string.label_suffix_up);
        } else if ( value.equals("5") ) {
            return rs.getString(R.string.label_suffix_right);
        } else if ( value.equals("6") ) {
            return rs.getString(R.string.label_suffix_down);
        } else if ( value.equals("7") ) {
            return rs.getString(R.string.label_suffix_space);
        } else if ( value.equals("8") ) {
            return rs.getString(R.string.label_suffix_comma);
        } else {
            return rs.getString(R.string.label_non_setting);
        }
    }
}
