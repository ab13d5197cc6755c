/*
 * Draws emoticon grid cells from Emotion items, loading each image through EmotionUtil by goods id
 * and small file path, with a larger cell and a description when the item's type is above 0.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.ledi.data.Emotion;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.EmotionUtil;
import com.eltatix.util.ImageUtil;

import java.util.List;

public class EmotionAdapter extends ArrayAdapter<Emotion>
{
	public EmotionAdapter(Context context, int txtViewId,
			List<Emotion> objects)
	{
		super(context, txtViewId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageUtil.unbindDrawables(convertView);
		Emotion item = getItem(position);
		
		if (convertView == null)
		{

	        // The layout is chosen only when inflating, so a recycled cell keeps the layout of the
	        // item it was first made for.
	        convertView = View.inflate(getContext(), item.type > 0 ? R.layout.row_expression_2 : R.layout.row_expression, null);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);

		String filename = item.path_small;
		String goodsid = item.goods_id;
		Drawable d = EmotionUtil.getLocalEmotionDrawable(getContext(), goodsid, filename);
		imageView.setImageDrawable(d);
		// Cells are 85dp square when type is above 0, else 49dp.
		convertView.setLayoutParams(new AbsListView.LayoutParams(CommonUtil.dp(item.type > 0 ? 85 : 49), CommonUtil.dp(item.type > 0 ? 85 : 49)));
		if (item.type > 0)
		{
		     TextView txtDesc = (TextView) convertView.findViewById(R.id.txt_desc);
		     // findViewById returns null when the inflated layout has no txt_desc, so it is
		     // checked before use.
		     if (txtDesc != null)
		    	 txtDesc.setText(item.desc);
		}
		return convertView;
	}

}
