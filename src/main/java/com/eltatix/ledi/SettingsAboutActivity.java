/*
 * Shows an about screen: a header with a logo and version text above a one-row list whose only row
 * opens WelcomeActivity. intiRowCount assigns the row index, and both the ListAdapter and the item
 * click handler compare positions against welcomeRow. The click handler subtracts one because the
 * header takes list position 0.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.settingcell.TextCell;

@SuppressLint("InflateParams")
public class SettingsAboutActivity extends BaseTitleActivity {
  
  private ListAdapter listAdapter;
  /**
   * Set by intiRowCount; with the single row, welcomeRow is 0 and rowCount is 1.
   */
  private int welcomeRow;
  private int rowCount;

  FrameLayout fl_top;
  
  @Override
  protected int getTitleLayout() {
    return R.layout.activity_title_detail;
  }
  
  @Override
  protected int getLayoutResId() {
    return R.layout.activity_setting;
  }

  @Override
  protected int getTitleStrId() {
    return R.string.str_about_ledi;
  }
  
  /**
   * Gives each row the next index by post-incrementing rowCount, so a row added here gets the next
   * index and raises the count.
   */
  private void intiRowCount() {
    rowCount = 0;
    welcomeRow = rowCount++;
  }
  
  @Override
  protected void initContent() {
    
    intiRowCount();
    LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
    ImageUtil.setBackground(SettingsAboutActivity.this, rl_bg,
        R.drawable.me_setting_bg);

    listAdapter = new ListAdapter(this);
    ListView listView = (ListView) findViewById(R.id.lst_setting);
    listView.setVerticalScrollBarEnabled(false);
    listView.setDrawSelectorOnTop(true);
    listView.setCacheColorHint(0);
    Drawable d = listView.getSelector();
    d.setAlpha(0); // 将selector设置为透明
    ImageUtil.setBackground(SettingsAboutActivity.this, listView,
        R.drawable.me_setting_list_bg);
    
    if (listView != null) {
      
      View aboutHeader = getLayoutInflater().inflate(
          R.layout.activity_setting_about_header, null);
      
      fl_top = (FrameLayout) aboutHeader.findViewById(R.id.fl_top);
      fl_top.setVisibility(View.VISIBLE);
      ImageUtil.setBackground(SettingsAboutActivity.this, fl_top, R.drawable.persona_bg_aboutledi);

      ImageView img = (ImageView) aboutHeader.findViewById(R.id.img_logo);
      ImageUtil.setBackground(this, img, R.drawable.persona_logo);
      
      TextView txt = (TextView) aboutHeader.findViewById(R.id.txt_version);
      txt.setText("乐递" + CommonUtil.getVersion());
      
      // The header is added before setAdapter, since older Android versions reject addHeaderView
      // once an adapter is set.
      listView.addHeaderView(aboutHeader);

      listView.setAdapter(listAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
          CommonUtil.debug(TAG, "onItemClick, position = " + position);
          
          // the header view occupies position 0
          if (position-1 == welcomeRow) {
            Intent welcom = new Intent(SettingsAboutActivity.this, WelcomeActivity.class);
            welcom.putExtra("type", 216);
            startActivity(welcom);
          }
        }
      });
      
    }
   
  }

  @Override
  protected boolean restoreState(Bundle inState) {
    return true;
  }

  @Override
  public void onClick(View v) {
    
  }
  
  private class ListAdapter extends BaseAdapter {

    private Context mContext;
    
    public ListAdapter(Context context) {
      mContext = context;
    }
    
    /**
     * Marks only the welcome row as clickable, so isEnabled decides for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      return position == welcomeRow;
    }

    @Override
    public int getCount() {
      return rowCount;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Only the welcome row has view type 0 and gets the arrow, label and text style; any other
      // position gets a plain TextCell. Every row gets the about background colour.
      int viewType = getItemViewType(position);
      if (viewType == 0) {
        if (convertView == null) {
          convertView = new TextCell(mContext, 0);
        }
        TextCell textCell = (TextCell) convertView;
        textCell.setRightIcon(R.drawable.me_arrow_light);
        if (position == welcomeRow) {
          textCell.setText(R.string.str_welcome);
        }
        textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
        
      } else {
        if (convertView == null) {
          convertView = new TextCell(mContext, 0);
        }
      }
      convertView.setBackgroundColor(getResources().getColor(R.color.about_bg));

      return convertView;
    }
    
    /**
     * Returning -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so views for such rows are not
     * recycled, which fits getViewTypeCount reporting a single type.
     */
    @Override
    public int getItemViewType(int position) {
      if (position == welcomeRow) {
        return 0;
      }
      
      return -1;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }
    
}

}
