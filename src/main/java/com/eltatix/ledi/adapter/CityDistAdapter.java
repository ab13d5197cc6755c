/*
 * Shows a list of cities with type-ahead filtering. oriCities holds the full list and newCities
 * the list being displayed; both start as the same list. getCount, getItem and getView read only
 * newCities. The filter builds a matching subset in performFiltering and swaps it in through
 * publishResults.
 */
package com.eltatix.ledi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.data.City;
import com.eltatix.util.ImageUtil;

import java.util.ArrayList;

/**
 * Suppresses the lint warning for toLowerCase called without a Locale in the filter.
 */
@SuppressLint("DefaultLocale")
public class CityDistAdapter extends ArrayAdapter<City> implements Filterable {
    private ItemFilter mFilter;

    private ArrayList<City> oriCities = null;
    private ArrayList<City> newCities = null;

    public CityDistAdapter(Context context, int textViewResourceId, ArrayList<City> objects) {
        super(context, textViewResourceId, objects);
        newCities = objects;
        this.oriCities = objects;
    }

    static class ViewHolder {
        TextView txt;
    }

    @Override
    public int getCount() {
        return newCities.size();
    }

    @Override
    public City getItem(int position) {
        return newCities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current filtered list, so the same city gets a different
        // id after each filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageUtil.unbindDrawables(convertView);
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.row_city_dist, null);
            holder = new ViewHolder();
            holder.txt = (TextView) convertView.findViewById(R.id.txt_city_dist);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        City city = getItem(position);

        holder.txt.setText(city.fullname);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A single filter is created on first request and reused afterwards.
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }
        return mFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query restores the full list.
            if (constraint!= null && constraint.length() != 0) {
                // A city matches when the lowercased query occurs anywhere in its fullname, pinyin
                // or pinyin_header, not just at the start.
                String prifix = constraint.toString().toLowerCase();
                ArrayList<City> newAreaDists = new ArrayList<>();
                for (City ad : oriCities) {
                    if (ad.fullname.indexOf(prifix) >= 0
                            || ad.pinyin.indexOf(prifix) >= 0
                            || ad.pinyin_header.indexOf(prifix) >= 0) {
                        newAreaDists.add(ad);
                    }
                }
                results.values = newAreaDists;
                results.count = newAreaDists.size();
            } else {
                results.values = oriCities;
                results.count = oriCities.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Replaces the displayed list without changing the ArrayAdapter's own list.
            newCities = (ArrayList<City>) results.values;
            // With no matches the data set is invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
