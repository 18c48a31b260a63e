/*
 * Lets the user pick a country and hands it back to the caller as the activity result.
 * loadCountryList builds the full list once from the ISO country codes known to Locale, pairing
 * each code with its display name. updateFilterText copies every entry whose name contains the
 * typed text into mFilteredCountries and passes that list to the adapter. A tap maps the row
 * position back into the filtered list, which is the same list the adapter shows, so positions
 * match. selectACountry puts the name and code into the result intent with RESULT_OK and finishes.
 */
package com.quanotra.mitube;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotra.mitube.components.MTActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryListActivity extends BaseActivity {
    private CountryListAdapter mCountryListAdapter;
    /**
     * Every known country, built once by loadCountryList; filtering never changes it.
     */
    private List<Country> mFullCountries;
    /**
     * Subset shown on screen. The same instance is cleared and refilled on each filter change and
     * is also held by the adapter, so a row position indexes both alike.
     */
    private List<Country> mFilteredCountries;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_country_list);
                
        MTActionBar actionBar = (MTActionBar)findViewById(R.id.actionBar);
        actionBar.setButtonsVisible(true, false, false, false);
        actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();   
            }
        }, null);
        actionBar.setCenterTitleAsText(getString(R.string.string_register_country_hint));
        
        ListView countryList = (ListView)findViewById(R.id.countryList);
        if(countryList!=null) {
            mCountryListAdapter = new CountryListAdapter(this);
            countryList.setAdapter(mCountryListAdapter);
            countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view,
                        int position, long id) {
                    selectACountry(position);
                }
            });
        }
        
        EditText countryFilter = (EditText)findViewById(R.id.countryFilter);
        if(countryFilter!=null) {
            countryFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                        int arg3) {
                    
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    
                }

                @Override
                public void afterTextChanged(Editable countryName) {
                    updateFilterText(countryName.toString());
                }
            });
        }

        // Runs after the adapter and text watcher exist, so its closing call updateFilterText("")
        // fills the list; an empty filter is contained in every name, so all countries show.
        loadCountryList();
    }
    
    private void loadCountryList() {
        String[] countryCodeISO2Full = Locale.getISOCountries();
        if(countryCodeISO2Full!=null && countryCodeISO2Full.length>0) {
            mFullCountries = new ArrayList<Country>();
            for(int i=0; i<countryCodeISO2Full.length; i++){
                // A locale with an empty language and only a region; getDisplayCountry gives the
                // country name in the device's default language, e.g. code DE gives Germany on an
                // English device.
                Locale locale = new Locale("", countryCodeISO2Full[i]);
                mFullCountries.add(new Country(countryCodeISO2Full[i], locale.getDisplayCountry()));
            }
            updateFilterText("");
        }
    }
    
    private void selectACountry(int position) {
        if(mFilteredCountries==null)
            return;
        
        // Rejects positions outside the filtered list, e.g. with 3 matches only positions 0 to 2
        // pass.
        if(position<0 || position>mFilteredCountries.size()-1)
            return;
        
        Country country = mFilteredCountries.get(position);
        if(country!=null){
            Intent intent = new Intent();
            // The name is the localized display name and the code the two-letter ISO code, under
            // the two extra keys the caller reads.
            intent.putExtra("INTENT_TAG_COUNTRY_NAME", country.getCountryName());
            intent.putExtra("INTENT_TAG_COUNTRY_CODE", country.getCountryCode());
            setResult(CountryListActivity.RESULT_OK, intent);
            finish();
        }
    }

    private void updateFilterText(String filterText) {
        // Does nothing until loadCountryList has filled the full list, so a filter typed before
        // that leaves the view as it was.
        if(mFullCountries!=null && !mFullCountries.isEmpty()) {
            if(mFilteredCountries==null)
                mFilteredCountries = new ArrayList<Country>();
            else 
                mFilteredCountries.clear();
            
            Country country = null;
            for(int i=0; i<mFullCountries.size(); i++){
                country = mFullCountries.get(i);
                if(country!=null && country.getCountryName()!=null) {
                    // Plain case-sensitive substring test on the display name, e.g. typing "land"
                    // matches names that contain "land" in lowercase.
                    if(country.getCountryName().contains(filterText)){
                        mFilteredCountries.add(country);
                    }
                }
            }
            
            // Null only when the layout had no list view; the filtered list is still rebuilt.
            if(mCountryListAdapter!=null){
                mCountryListAdapter.updateList(mFilteredCountries);
            }
        }
    }
    
    /**
     * Keeps a reference to the list it is given, not a copy, so it renders mFilteredCountries
     * directly.
     */
    private class CountryListAdapter extends BaseAdapter {
        private Context mContext;
        private List<Country> mList = new ArrayList<Country>();
                
        public CountryListAdapter(Context context) {
            mContext = context;
        }
        
        /**
         * A null list is ignored and the previous one kept; otherwise the new list is stored and
         * the view is told to redraw.
         */
        public synchronized void updateList(List<Country> mList){
            if(mList!=null) {
                this.mList = mList;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mList==null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList==null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            
            // Rows carry no stable id; selection relies on the position alone.
            return 0;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            
            // Returns null when there is no list or the position is out of range. Otherwise it
            // reuses the recycled row if one is offered, or inflates a new one, and sets only the
            // country name text.
            View retView = null;
            
            if(mList == null)
                return retView;
            if(position<0 || position>mList.size()-1)
                return retView;
                                
            //Reuse view.
            if(rowView==null) 
                retView = LayoutInflater.from(mContext).inflate(R.layout.adapter_country_list_item, null);
            else
                retView = rowView;
                
            TextView textCountryName = (TextView)retView.findViewById(R.id.textCountryName);
            
            Country country = mList.get(position);

            if(textCountryName!=null && country!=null)
                textCountryName.setText(country.getCountryName());
            
            return retView;
        }
    }
    
    /**
     * Holds an ISO code and its display name; both are fixed at construction.
     */
    private class Country {
        private String mCountryCode;
        private String mCountryName;
        
        public Country(String countryCode, String countryName){
            this.mCountryCode = countryCode;
            this.mCountryName = countryName;
        }
        
        public String getCountryCode(){
            return mCountryCode;
        }
        
        public String getCountryName(){
            return mCountryName;
        }
    }
}
