/*
 * Backs a grid of local pictures, loaded from file paths with Glide, with an extra add cell at the
 * end when toAdd is set. addAll replaces the whole list. getItem returns null for the add cell,
 * and getView draws that cell as a plus icon. changeSelection decides what a tap means: outside
 * multiple pick it returns REMOVE or UNSELECTED, and in multiple pick it flips a picture's mark
 * unless five are already marked.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.eltatix.ledi.R;
import com.eltatix.ledi.data.CustomGallery;

import java.io.File;
import java.util.ArrayList;

/**
 * Pictures on the phone or picked for goods. With multiple pick, a tap marks a picture (up to
 * five); with the add tile, the last cell adds pictures and a tap on another removes it.
 */
public class GalleryAdapter extends BaseAdapter {

	/** changeSelection: the picture was unmarked, could not be marked, was marked, is to be removed. */
	public static final int UNSELECTED = 0;
	public static final int FULL = 1;
	public static final int SELECTED = 2;
	public static final int REMOVE = 3;

	/**
	 * The limit on marked pictures that changeSelection enforces.
	 */
	private static final int MAX_SELECTED = 5;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
	private boolean isActionMultiplePick;
	private boolean toAdd;

	public GalleryAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setMultiplePick(boolean isMultiplePick) {
		this.isActionMultiplePick = isMultiplePick;
	}

	public void setToAdd(boolean toAdd) {
		this.toAdd = toAdd;
	}

	/** Shows these pictures instead of the ones before. */
	public void addAll(ArrayList<CustomGallery> files) {
		data.clear();
		data.addAll(files);
		notifyDataSetChanged();
	}

	public void removeData(int position) {
		// The grid is not notified here, so it shows the change only after the caller notifies.
		data.remove(position);
	}

	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
		for (CustomGallery item : data) {
			if (item.isSeleted) {
				selected.add(item);
			}
		}
		return selected;
	}

	public int changeSelection(View v, int position) {
		if (!isActionMultiplePick) {
			// The tapped picture is not changed here. With the add cell present every tap reports
			// REMOVE, and otherwise UNSELECTED.
			return toAdd ? REMOVE : UNSELECTED;
		}
		CustomGallery item = data.get(position);
		// Example: with five marked, tapping an unmarked sixth returns FULL and changes nothing.
		// Tapping a marked one still unmarks it.
		if (!item.isSeleted && getSelected().size() >= MAX_SELECTED) {
			return FULL;
		}
		item.isSeleted = !item.isSeleted;
		// Updates the tapped cell's mark directly, without redrawing the grid.
		v.findViewById(R.id.imgQueueMultiSelected).setSelected(item.isSeleted);
		return item.isSeleted ? SELECTED : UNSELECTED;
	}

	@Override
	public int getCount() {
		// One more than the pictures when the add cell is shown, and that cell is always last.
		return data.size() + (toAdd ? 1 : 0);
	}

	@Override
	public CustomGallery getItem(int position) {
		return position < data.size() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_item, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.imgQueue);
		ImageView mark = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
		CustomGallery item = getItem(position);
		if (item == null) {
			img.setImageResource(android.R.drawable.ic_input_add);
			mark.setVisibility(View.GONE);
		} else {
			Glide.with(mContext).load(new File(item.sdcardPath)).into(img);
			// The mark is shown only in multiple pick mode. Its selected state follows the item,
			// so a reused cell does not keep an old mark.
			mark.setVisibility(isActionMultiplePick ? View.VISIBLE : View.GONE);
			mark.setSelected(item.isSeleted);
		}
		return convertView;
	}
}
