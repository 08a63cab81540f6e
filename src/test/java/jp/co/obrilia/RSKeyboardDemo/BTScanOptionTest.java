/*
 * Checks with Robolectric that the BTScanOption screen shows each list preference's stored value
 * as its label in the summary. The first test writes the default shared preferences before
 * building the activity, so the screen finds the values already stored when it is set up. The
 * second test starts from defaults and changes values through the screen's own preference objects
 * while the screen is shown.
 */
package jp.co.obrilia.RSKeyboardDemo;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTScanOptionTest {
    /**
     * Prefixes of the suffix keys: each type gives two keys, suffix_<type>_1 and suffix_<type>_2,
     * so 13 types give 26 keys.
     */
    private static final String[] TYPES = { "all", "jan13", "jan8", "upca", "upce", "nw7", "code39",
            "code93", "code128", "itf", "itf6", "itf14", "itf16" };

    private ListPreference list(BTScanOption screen, String key) {
        return (ListPreference) screen.getPreferenceScreen().findPreference(key);
    }

    @Test
    public void summariesShowTheStoredValuesLabels() {
        // Every suffix key gets a value from "0" to "9"; "9" and suffix_select's "7" are outside their lists.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // n runs across both keys of every type, so values cycle through "0" to "9": suffix_all_1
        // gets "0", suffix_upce_2 gets "9", and suffix_nw7_1 starts again at "0".
        int n = 0;
        for (String type : TYPES) {
            editor.putString("suffix_" + type + "_1", String.valueOf(n++ % 10));
            editor.putString("suffix_" + type + "_2", String.valueOf(n++ % 10));
        }
        editor.putString("suffix_select", "7").commit();

        BTScanOption screen = Robolectric.buildActivity(BTScanOption.class).setup().get();
        for (String type : TYPES) {
            for (String key : new String[] { "suffix_" + type + "_1", "suffix_" + type + "_2" }) {
                ListPreference lp = list(screen, key);
                int value = Integer.parseInt(lp.getValue());
                // A value from 0 to 8 is expected to show the list entry at that same index, so
                // the entries must stay in value order; "9" has no entry and must show "Not set".
                String expected = value < 9 ? lp.getEntries()[value].toString() : "Not set";
                assertEquals(key, expected, lp.getSummary());
            }
        }
        assertEquals("Not set", list(screen, "suffix_select").getSummary());
    }

    @Test
    public void changesWhileInFrontUpdateTheirSummary() {
        BTScanOption screen = Robolectric.buildActivity(BTScanOption.class).setup().get();
        // Defaults are expected to show the labels of "0": "No suffix" for the selector and "None"
        // for a key.
        assertEquals("No suffix", list(screen, "suffix_select").getSummary());
        assertEquals("None", list(screen, "suffix_code39_1").getSummary());

        list(screen, "suffix_select").setValue("2");
        list(screen, "suffix_code39_1").setValue("2");
        ((CheckBoxPreference) screen.getPreferenceScreen().findPreference("check_text_out")).setChecked(false);
        // A checkbox change comes between the list changes, so this also checks that a key set
        // after it still gets its summary.
        list(screen, "suffix_code39_2").setValue("8");

        assertEquals("Suffix by code type", list(screen, "suffix_select").getSummary());
        // "2" reads Tab and "8" reads Comma, the same keys RSKeyboard sends for those values.
        assertEquals("Tab", list(screen, "suffix_code39_1").getSummary());
        assertEquals("Comma", list(screen, "suffix_code39_2").getSummary());
    }
}
