/*
 * Binds each Contact of the given list to a row with its name, e-mail and check box, and keeps
 * which contacts are checked in a set owned by the adapter rather than by the rows. ListView
 * recycles rows, so getView writes the row's contact into the check box tag and restores the
 * checked state from the set on every bind. The single click listener on each row reads the
 * contact back from that tag. getSelectedList then filters the backing list through the set.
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
import tordevik.com.android.models.Contact;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows of the address book contacts that have an e-mail address: name, e-mail and a check box.
 * getSelectedList gives the contacts checked, in list order.
 */
public class ContactsAdapter extends BaseAdapter {

	private static final int LAYOUT_RESOURCE = R.layout.contacts_list_item;
	private final ArrayList<Contact> _contacts;
	/**
	 * Survives row recycling; add, remove and contains go through Contact's equals and hashCode.
	 */
	private final HashSet<Contact> _selectedContacts = new HashSet<Contact>();
	private final LayoutInflater _inflater;

	public ContactsAdapter(ArrayList<Contact> contacts, Context context) {
		_contacts = contacts;
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return _contacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return _contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;

		// Only a fresh row is inflated, looked up and given a listener; a recycled row brings its
		// ViewHolder in its tag.
		if (view == null) {
			view = _inflater.inflate(LAYOUT_RESOURCE, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView) view.findViewById(R.id.contact_name);
			viewHolder.emailText = (TextView) view.findViewById(R.id.contact_email);
			viewHolder.selectCheckBox = (CheckBox) view.findViewById(R.id.contact_checkbox);
			view.setTag(viewHolder);

			viewHolder.selectCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					Contact contact = (Contact) cb.getTag();
					if (cb.isChecked()) {
						_selectedContacts.add(contact);
					} else {
						_selectedContacts.remove(contact);
					}
				}
			});
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Contact contact = getItem(position);
		viewHolder.nameText.setText(contact.getName());
		viewHolder.emailText.setText(contact.getEmail());
		viewHolder.selectCheckBox.setTag(contact);
		// Without this a recycled row would show the check state of the contact it held before.
		viewHolder.selectCheckBox.setChecked(_selectedContacts.contains(contact));

		return view;
	}

	/**
	 * Walks _contacts rather than the set, so the result keeps list order; it is empty when
	 * nothing is checked.
	 */
	public ArrayList<Contact> getSelectedList() {
		ArrayList<Contact> selected = new ArrayList<Contact>();
		for (Contact contact : _contacts) {
			if (_selectedContacts.contains(contact)) {
				selected.add(contact);
			}
		}
		return selected;
	}

	private class ViewHolder {
		TextView nameText;
		TextView emailText;
		CheckBox selectCheckBox;
	}
}
