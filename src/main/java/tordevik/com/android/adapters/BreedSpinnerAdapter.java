/*
 * Supplies breed rows to a spinner-style list. It keeps the full list it was given and a filtered
 * working copy, and every position-based method reads the working copy. filter rebuilds that copy
 * from the full list and clears the selection. setSelected marks a breed by its position in the
 * current copy, and getView highlights the row whose name matches it. The superclass is built with
 * no objects, so the count, item and position overrides are what make the adapter use _breeds.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.models.Breed;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BreedSpinnerAdapter extends ArrayAdapter<Breed> {
	
	/**
	 * Filtered working list; positions given to or returned by this adapter index into it.
	 */
	private List<Breed> _breeds;
	private LayoutInflater _inflater;
	private Context _context;
	private int _resource;
	private ViewHolder _viewHolder;
	/**
	 * Unfiltered list; filter always rebuilds _breeds from it, so filtering never loses entries.
	 */
	private ArrayList<Breed> _allBreedsList;
	/**
	 * Highlighted breed, or null for none; every filter call resets it.
	 */
	private Breed selectedBreed = null;
	
	
   
    public BreedSpinnerAdapter(Context context, int textViewResource,
            List<Breed> objects) {
        super(context, textViewResource);
        _inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        _resource = textViewResource;
        // The cast requires the caller to pass an ArrayList, otherwise it throws
        // ClassCastException; the list is kept by reference.
        _allBreedsList = (ArrayList<Breed>) objects;
        _breeds = new ArrayList<Breed>();
        _breeds.addAll(_allBreedsList);
    }
    
    @Override
    public long getItemId(int position) {
    	// The id is only the position in the filtered list, so it changes whenever filter runs.
    	return position;
    }

    @Override
    public int getCount() {
        int cnt = 0;

        if (_breeds != null) {
            cnt = _breeds.size();
        }
        return cnt;
    }

    @Override
    public Breed getItem(int position) {
        return _breeds.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A new holder is used only when a view is inflated; recycled views bring their own holder
    	// through the tag set below.
    	_viewHolder = new ViewHolder();
        final Breed breed = this.getItem(position);

        /*
         * Setting item layout
         */
        if (convertView == null) {
            convertView = _inflater.inflate(_resource, parent, false);

            _viewHolder._breedName = (TextView) convertView
                    .findViewById(R.id.spinner_breeds_name);
            _viewHolder._breedName.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.avenir_book));
            int padding = (int) Utils.convertDpToPixel(10, getContext());
            _viewHolder._breedName.setPadding(padding, padding, padding, padding);
            
            convertView.setTag(_viewHolder);
        } else {
            _viewHolder = (ViewHolder) convertView.getTag();
        }

        // Matching by name rather than position keeps the highlight on the right breed however the
        // rows are arranged.
        if (selectedBreed!=null && selectedBreed.get_name().equals(breed.get_name())){
        	_viewHolder._breedName.setBackgroundColor(Color.parseColor("#30cdd7"));
        	_viewHolder._breedName.setTextColor(Color.WHITE);
        }else{
        	_viewHolder._breedName.setBackgroundColor(Color.TRANSPARENT);
        	_viewHolder._breedName.setTextColor(Color.parseColor("#848484"));
        }
            
        _viewHolder._breedName.setText(breed.get_name());
        return convertView;
    }
    
    @Override
    public int getPosition(Breed item) {
		// indexOf uses Breed.equals and gives -1 when the item has been filtered out.
		return _breeds.indexOf(item);
    	
    }
    
    
   
    

    /**
     * Case-insensitive substring match in the default locale: "lab" keeps "Labrador" and also any
     * name with "lab" in the middle. Empty text restores the whole list.
     */
    public void filter(CharSequence charText) {
        _breeds.clear();
        if (charText.length() == 0) {
        	_breeds.addAll(_allBreedsList);
        } else {
            for (Breed breed : _allBreedsList) {
                if (breed.get_name().toLowerCase(Locale.getDefault())
                        .contains(charText.toString().toLowerCase(Locale.getDefault()))) {
                	_breeds.add(breed);
                }
            }
        }
        // The old selection is dropped because its position may now point at a different breed.
        selectedBreed = null;
        notifyDataSetChanged();
    }
    
    public void setSelected(int position){
    	// -1 or an index past the end clears the selection; another negative value reaches get and
    	// throws.
    	if(position == -1 || position >= _breeds.size()){
    		selectedBreed = null;
    	}else{
    		selectedBreed = _breeds.get(position);    		
    	}
    	notifyDataSetChanged();
    }
    
    public Breed getSelectedBreed(){
    	return selectedBreed;
    }
    
    private class ViewHolder {
        TextView _breedName;
     
    }

}
