/*
 * Loads a country-code table once from a raw CSV resource and answers lookups against it. The
 * constructor finds the two code columns by their tags in the first row, then copies each later
 * row's two codes into parallel lists, so position i in the two-letter list pairs with position i
 * in the three-letter list. The filter and conversion methods only read these lists.
 */
package com.quanotra.mitube.data;

import android.content.Context;
import android.util.Log;

import com.quanotra.mitube.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CountryListTable {
    /**
     * Shared through getInstance; the two lists below are static and are replaced whenever the
     * constructor runs.
     */
    private static CountryListTable mCountryListTable;
    private static List<String> mCountryCodeISO2;
    private static List<String> mCountryCodeISO3;

    private static final String COUNTRY_CODE_TAG_ISO2 = "countries_iso_code_2";
    private static final String COUNTRY_CODE_TAG_ISO3 = "countries_iso_code_3";

    private CountryListTable(Context context) {
        mCountryCodeISO2 = new ArrayList<>();
        mCountryCodeISO3 = new ArrayList<>();

        InputStream inputStream = context.getResources().openRawResource(R.raw.country_list);

        if (inputStream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            String[] array;

            try {
                // The first line holds the column tags
                if ((line = bufferedReader.readLine()) == null) return;

                String[] tagArray = line.split(",");
                if (tagArray != null) {
                    int iso2Index = -1;
                    int iso3Index = -1;

                    // Finds each tag's column; if a tag appears twice, the later column wins. A
                    // header "name","countries_iso_code_2","countries_iso_code_3" gives iso2Index
                    // 1 and iso3Index 2.
                    for (int i = 0; i <tagArray.length; i++) {
                        String tag = removeQuotation(tagArray[i]);
                        if (tag != null && tag.equals(COUNTRY_CODE_TAG_ISO2))
                            iso2Index = i;
                        else if (tag != null && tag.equals(COUNTRY_CODE_TAG_ISO3))
                            iso3Index = i;
                    }

                    // If either tag is missing, no rows are read and both lists stay empty, so
                    // every lookup then misses.
                    if (iso2Index >= 0 && iso3Index >= 0) {
                        while ((line = bufferedReader.readLine()) != null) {
                            if ((array = line.split(",")) != null) {
                                // A row too short to reach both columns is skipped whole, which
                                // keeps the two lists the same length.
                                if (array.length > iso2Index && array.length > iso3Index) {
                                    mCountryCodeISO2.add(removeQuotation(array[iso2Index]));
                                    mCountryCodeISO3.add(removeQuotation(array[iso3Index]));
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("CountryListTable", "read file exception");
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("CountryListTable", "close file exception");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every double quote in the field, not only the outer pair; null stays null.
     */
    private String removeQuotation(String src) {
        if (src == null)
            return null;

        return src.replace("\"", "");
    }

    /**
     * Builds the table on the first call only; later calls ignore their context and return the
     * same instance.
     */
    public static CountryListTable getInstance(Context context) {
        if (mCountryListTable == null)
            mCountryListTable = new CountryListTable(context);
        return mCountryListTable;
    }

    /**
     * Returns the entries of target found in the two-letter list, in target's order with
     * duplicates kept: {"US","XX","US"} gives {"US","US"} when XX is absent. Returns null, not an
     * empty list, when target is null or empty.
     */
    public List<String> filterWithISO2Table(String[] target) {
        List<String> result = null;

        if (target != null && target.length > 0 && mCountryCodeISO2 != null) {
            result = new ArrayList<>();

            for (int i = 0; i < target.length; i++) {
                int index = mCountryCodeISO2.indexOf(target[i]);
                if (index >= 0)
                    result.add(target[i]);
            }
        }

        return result;
    }

    /**
     * Takes the first position of code in the two-letter list and returns the three-letter code at
     * that same position; null when code is null or not in the table.
     */
    public String getCodeISO3FromCodeISO2(String code) {
        String result = null;
        if (mCountryCodeISO2 != null && mCountryCodeISO3 != null && code != null) {
            int index = mCountryCodeISO2.indexOf(code);
            if (index >= 0)
                result = mCountryCodeISO3.get(index);
        }

        return result;
    }
}
