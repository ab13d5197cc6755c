package com.eltatix.ledi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.RegisterAddContactsActivity.MobileContact;

import java.util.List;

/**
 * The phone's contacts that have an account: letter rows (type 0) and contact rows with name and
 * number; a tap on a contact row adds that person.
 */
public class MobileContactAdapter extends ArrayAdapter<MobileContact> {

	private final LayoutInflater mInflater;

	public MobileContactAdapter(Context context, int resource, List<MobileContact> objects) {
		super(context, resource, objects);
		mInflater = LayoutInflater.from(context);
	}

	/** The first row of the letter's group, or -1 when no contact starts with it. */
	public int getPositionForSection(char letter) {
		for (int i = 0; i < getCount(); i++) {
			MobileContact contact = getItem(i);
			// Only letter rows (type 0) are compared, by the first character of the name, so those
			// names must not be empty. This is a linear scan of all rows.
			if (contact.type == 0 && contact.name.charAt(0) == letter) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mobile_contact_row, null);
		}
		MobileContact contact = getItem(position);
		// A letter row shows only its name; the number, head and action button are hidden.
		boolean header = contact.type == 0;
		((TextView) convertView.findViewById(R.id.txt_name)).setText(contact.name);
		TextView number = (TextView) convertView.findViewById(R.id.txt_contact_name);
		number.setText(contact.number);
		// Visibility is set on every call, because a recycled row may have been the other kind.
		number.setVisibility(header ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.img_head).setVisibility(header ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.btn_action).setVisibility(header ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
