/*
 * Serves tab metadata to a FragmentPagerAdapter through TitleProvider: titles, which also set the
 * page count, plus background, icon, divider and text-background resource ids. All data sits in
 * the lists given to a constructor or to updataTabInfo. getItem returns null here. The constructor
 * that takes only the FragmentManager leaves every list null, so updataTabInfo must run before
 * anything asks for the count, a title, a background or an icon.
 */
package com.eltatix.ledi.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.eltatix.view.TitleProvider;

import java.util.ArrayList;

public class BaseFragmentAdapter extends FragmentPagerAdapter implements TitleProvider {
  protected ArrayList<String> mTitles;
  protected ArrayList<Integer> mBackgrounds;
  protected int mToolbarIndex;
  protected ArrayList<Integer> mIcons;
  protected int mDivider;
  protected ArrayList<Integer> mTxtBgs;

  /**
   * Leaves mTxtBgs null, and getTxtBg then returns 0 for every index.
   */
  public BaseFragmentAdapter(final FragmentManager fm, ArrayList<String> titles, int toolbarIndex, ArrayList<Integer> mImageDrawables, ArrayList<Integer> mIconIds, int mDivider) {
    super(fm);
    this.mTitles = titles;    
    this.mBackgrounds = mImageDrawables;
    this.mToolbarIndex = toolbarIndex;
    this.mIcons = mIconIds;
    this.mDivider = mDivider;
  }

  public BaseFragmentAdapter(final FragmentManager fm, ArrayList<String> titles, int toolbarIndex, ArrayList<Integer> mImageDrawables, ArrayList<Integer> mIconIds, int mDivider, ArrayList<Integer> txtBgs) {
    super(fm);
    this.mTitles = titles;    
    this.mBackgrounds = mImageDrawables;
    this.mToolbarIndex = toolbarIndex;
    this.mIcons = mIconIds;
    this.mDivider = mDivider;
    this.mTxtBgs = txtBgs;
  }

  public BaseFragmentAdapter(final FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    return null;
  }

  @Override
  public int getCount() {
    // The page count comes from the number of titles only. The other lists can be shorter, and
    // their getters fall back where the code checks for it.
    return mTitles.size();
  }

  @Override  
  public String getTitle(int position){
    return mTitles.get(position).toString();
  }

  @Override  
  public CharSequence getPageTitle(int position){
    return mTitles.get(position).toString();
  }

  @Override
  public int getBackgroundResId(int position) {
    int resid = 0;
    int size = mBackgrounds.size();
    // A three-entry list is read as first, middle and last. With five pages, position 0 takes
    // entry 0, position 4 takes entry 2, and positions 1 to 3 take entry 1.
    if (size == 3) {
      if (position == 0) resid = mBackgrounds.get(0);
      else if (position == getCount()-1) resid = mBackgrounds.get(2);
      else resid = mBackgrounds.get(1); 
    }
    else if (size == 1) {
      // A single entry is shared by every page.
      resid = mBackgrounds.get(0);
    }
    else if (size > 0) {
      // Any other non-empty size is indexed by position and needs at least one entry per page. An
      // empty list yields 0.
      resid = mBackgrounds.get(position);
    }
    else {
      resid = 0;
    }
    return resid;
  }
  
  @Override
  public int getIconResId(int index) {
    int size = mIcons.size();
    // An index past the end of the icon list yields 0 rather than an exception.
    return index <= (size - 1) ? mIcons.get(index) : 0; 
  }

  @Override
  public int getDivider() {
    return mDivider;
  }
  
  /**
   * Replaces the references without calling notifyDataSetChanged and leaves mTxtBgs and mDivider
   * as they are.
   */
  public void updataTabInfo(ArrayList<String> newTitles, int newToolbarIndex, ArrayList<Integer> newBackgrounds, ArrayList<Integer> newIcons) {
    this.mTitles = newTitles;
    this.mBackgrounds = newBackgrounds;
    this.mToolbarIndex = newToolbarIndex;
    this.mIcons = newIcons;
  }

  @Override
  public Drawable getIconDrawable(int index) {
    return null;
  }

  @Override
  public Drawable getBackDrawable(int index) {
    return null;
  }

  @Override
  public int getTxtBg(int index) {
    return mTxtBgs != null && index < mTxtBgs.size() ? mTxtBgs.get(index) : 0; 
  }
  
}
