/*
 * Lists every ISO country code known to the runtime as a row showing its display name, with "US"
 * sorted first and the rest sorted by upper-cased name. Like the breed adapter, it keeps a full
 * sorted list plus a filtered copy that all position methods read. filter narrows the copy by name
 * prefix and clears the selection, setSelected marks one entry, and getView paints that entry
 * highlighted by comparing country codes. getItem yields the code string, while getCountryAt
 * yields the Country object.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter {
	private Context _context;
	private ViewHolder _viewHolder;
	private List<Country> _countries;
	private LayoutInflater _inflater;
	private ArrayList<Country> _allCountryList;
	private Country selectedCountry = null;
	
	public CountryAdapter(Context c){
		// Sorting happens once here; filter walks the sorted list in order, so filtered results
		// stay in the same order.
		String[] isoCountries = Locale.getISOCountries();
        _inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _allCountryList = new ArrayList<Country>();
        for (int i = 0; i < isoCountries.length; i++) {
        	_allCountryList.add(new Country(isoCountries[i]));
        }
        _context = c;
        Collections.sort(_allCountryList);
        _countries = new ArrayList<Country>();
        _countries.addAll(_allCountryList);
        
	}

	@Override
	public int getCount() {
		return _countries.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the country code, not the Country, so callers expecting an object should use
		// getCountryAt.
		return _countries.get(position).countryCode;
	}
	
	public Country getCountryAt(int position) {
		return _countries.get(position);
	}
	
	public Country getSelectedCountry(){
		return selectedCountry;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only used on inflation; a recycled row reuses the holder stored in its tag.
		_viewHolder = new ViewHolder();
		final Country currentCountry = this.getCountryAt(position);
		if (convertView == null) {
            convertView = _inflater.inflate(R.layout.country_dropdown_item, parent, false);
            _viewHolder._countryNameTV = (TextView) convertView.findViewById(R.id.spinner_country_name);
            _viewHolder._countryNameTV.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.avenir_book));
            int padding = (int) Utils.convertDpToPixel(10, _context);
            _viewHolder._countryNameTV.setPadding(padding, padding, padding, padding);
            convertView.setTag(_viewHolder);
        } else {
            _viewHolder = (ViewHolder) convertView.getTag();
        }

        _viewHolder._countryNameTV.setText(currentCountry.countryName);
        // Highlight is keyed on the code, so it follows the country even after the list is
        // filtered.
        if (selectedCountry!=null && selectedCountry.countryCode.equals(currentCountry.countryCode)){
        	_viewHolder._countryNameTV.setBackgroundColor(Color.parseColor("#30CDD7"));
        	_viewHolder._countryNameTV.setTextColor(Color.WHITE);
        }else{
        	_viewHolder._countryNameTV.setBackgroundColor(Color.TRANSPARENT);
        	_viewHolder._countryNameTV.setTextColor(Color.parseColor("#848484"));
        }
		
		return convertView;
	}
	
	
	/**
	 * Pairs a code with a display name. It is an inner class, so each instance is tied to an
	 * adapter instance.
	 */
	public class Country implements Comparable<Country>{
		public String countryCode;
		public String countryName;
		
		/**
		 * Takes the name first, then the code, which is the reverse of the field order.
		 */
		public Country(String name, String code){
			this.countryName = name;
			this.countryCode = code;
		}
		
		public Country(String code){
			// A locale with no language and only this region gives the country's name in the
			// device's default language, e.g. "DE" becomes "Germany" under an English default.
			Locale loc = new Locale("", code);
			this.countryCode = code;
			this.countryName = loc.getDisplayCountry();
		}
		
		@Override
		public int compareTo(Country other) {
			// Any entry whose code is "US", in any case, sorts before the other entry; otherwise
			// names compare upper-cased, so "chad" and "Chad" order alike.
			if(countryCode.equalsIgnoreCase("US")){
				return -1;
			}else if(other.countryCode.equalsIgnoreCase("US")){
				return 1;
			}
			return countryName.toUpperCase().compareTo(other.countryName.toUpperCase());
			
		}
	}
	private class ViewHolder{
		TextView _countryNameTV;
	}

	/**
	 * Prefix match, lower-cased in the default locale: "ge" keeps "Germany" and "Georgia" but not
	 * "Algeria". Empty text restores every country.
	 */
	public void filter(CharSequence charText) {
        _countries.clear();
        if (charText.length() == 0) {
        	_countries.addAll(_allCountryList);
        } else {
            for (Country country : _allCountryList) {
                if (country.countryName.toLowerCase(Locale.getDefault())
                        .startsWith(charText.toString().toLowerCase(Locale.getDefault()))) {
                	_countries.add(country);
                }
            }
        }
        // The old selection is cleared because positions shift after filtering.
        selectedCountry = null;
        notifyDataSetChanged();
        
    }
	
	   public void setSelected(int position){
		   // -1 or past the end clears the selection; other negative values throw from get.
		   if(position == -1 || position >= _countries.size()){
			   selectedCountry = null;
	       }else{
	    	   selectedCountry = _countries.get(position);    		
	       }
	       notifyDataSetChanged();
	   }
	   
	   /**
	    * Returns the index of the matching code in the filtered list. If there is no match, it
	    * falls back to where "US" is, or to 0 if "US" is also absent. For example, an unknown code
	    * on the full list returns 0, since US sorts first.
	    */
	   public int getPosition(String countryCode){
		   int index = 0;
		   for(int i = 0; i < _countries.size(); i++){
			   if(_countries.get(i).countryCode.equals(countryCode)){
				   return i;
			   }
			   if(_countries.get(i).countryCode.equals("US")){
				   index = i;
			   }
			   
		   }
		   return index;
	   }

}
