/*
 * Shows medical conditions as rows of a name plus a checkbox and records which ones the user ticks
 * in a map from condition to checked state, readable through get_selectedMedicalConditions. Each
 * checkbox carries its current condition as its tag. Its click listener, set once per inflated
 * row, therefore writes the state for whatever condition the row shows at that moment. The second
 * constructor seeds the map with conditions to show pre-ticked.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.MedicalCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicalConditionsListAdapter extends BaseAdapter {

	private static final int LAYOUT_RESOURCE = R.layout.medical_condition_list_item;
	private final ArrayList<MedicalCondition> _medicalConditions = new ArrayList<MedicalCondition>();
	/**
	 * These fields and _viewHolder hold only the most recently inflated or bound row; each row's
	 * own views are reached through its tag.
	 */
	private TextView _medicalConditionNameText;
	private CheckBox _medicalConditionNameCheckbox;
	/**
	 * Keys are condition objects; a false value means unticked, so an entry can stay in the map
	 * after the user clears its box.
	 */
	private HashMap<MedicalCondition, Boolean> _selectedMedicalConditions = new HashMap<MedicalCondition, Boolean>();
	private ViewHolder _viewHolder;

	public MedicalConditionsListAdapter(List<MedicalCondition> objects) {
		_medicalConditions.clear();
		_medicalConditions.addAll(objects);
	}

	public MedicalConditionsListAdapter(List<MedicalCondition> objects, ArrayList<MedicalCondition> mcToSelect) {
		_medicalConditions.addAll(objects);
		for (MedicalCondition mc : mcToSelect) {
			_selectedMedicalConditions.put(mc, true);
		}
	}

	@Override
	public int getCount() {
		return _medicalConditions.size();
	}

	@Override
	public MedicalCondition getItem(int position) {
		return _medicalConditions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row gets id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		_viewHolder = new ViewHolder();
		View view = convertView;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(LAYOUT_RESOURCE, null);
			_medicalConditionNameText = (TextView) view.findViewById(R.id.medical_condition_name);
			_medicalConditionNameText.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
			_medicalConditionNameCheckbox = (CheckBox) view.findViewById(R.id.medical_condition_checkbox);
			_viewHolder.nameText = _medicalConditionNameText;
			_viewHolder.nameCheckBox = _medicalConditionNameCheckbox;
			view.setTag(_viewHolder);

			_viewHolder.nameCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final CheckBox cb = (CheckBox) v;
					final MedicalCondition medicalCondition = (MedicalCondition) cb.getTag();
					_selectedMedicalConditions.put(medicalCondition, cb.isChecked());
				}
			});

		} else {
			_viewHolder = (ViewHolder) convertView.getTag();
		}

		_viewHolder.nameText.setText(getItem(position).get_name());
		_viewHolder.nameCheckBox.setTag(getItem(position));
		// Cleared first because the view may be recycled from a ticked row.
		_viewHolder.nameCheckBox.setChecked(false);

		if (!_selectedMedicalConditions.isEmpty()) {
			for (Map.Entry<MedicalCondition, Boolean> entry : _selectedMedicalConditions.entrySet()) {
				MedicalCondition key = entry.getKey();
				Boolean value = entry.getValue();
				// Matches by get_id rather than by object, so preselected conditions passed as
				// other instances still tick the row with the same id.
				if (key.get_id() == getItem(position).get_id() && value == true) {
					_viewHolder.nameCheckBox.setChecked(true);
				}
			}
		}

		return view;
	}

	public HashMap<MedicalCondition, Boolean> get_selectedMedicalConditions() {
		return _selectedMedicalConditions;
	}

	private class ViewHolder {
		TextView nameText;
		CheckBox nameCheckBox;
	}
}
