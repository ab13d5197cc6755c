package com.eltatix.ledi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.eltatix.ledi.fragment.FragmentContact;
import com.eltatix.util.CommonUtil;

import java.util.ArrayList;

public class ContactsFragmentAdapter extends BaseFragmentAdapter
{
	ArrayList<Integer> mIdl = new ArrayList<Integer>();
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	public ContactsFragmentAdapter(FragmentManager fm, ArrayList<String> titles,
			int toolbarIndex,ArrayList<Integer> backgrounds,
            ArrayList<Integer> icons,ArrayList<Integer> idl)
	{
		// Passes 0 as the final base-class argument.
		super(fm, titles, toolbarIndex,backgrounds,icons,0);
		mIdl = idl;
		// One FragmentContact is built per id, in list order. Position i always maps to mIdl at
		// index i.
		initFragments();
	}
	
    private void initFragments()
    {
    	CommonUtil.debug("ContactsFragmentAdapter", "initFragments mIdl = " + mIdl);
    	fragments.clear();
        for (int id: mIdl)
        {
        	CommonUtil.debug("ContactsFragmentAdapter", "initFragments id = " + id);
            Fragment fragment = FragmentContact.newInstance(id);
            fragments.add(fragment);
        }
	}
    
    @Override
    public Fragment getItem(int position)
    {
    	Fragment item;
    	// An out-of-range position returns null instead of throwing.
    	if (position >= fragments.size() || position < 0)
    		item = null;
    	else
    	{
	    	CommonUtil.debug("ContactsFragmentAdapter", "getItem position = " + position + ", fragment = " + fragments.get(position) + ", fragmentid = " + fragments.get(position).getId());
	    	item = fragments.get(position);
    	}
		return item;
	};
	
	@Override
    public int getItemPosition(Object object)
    {
    	// Returning POSITION_NONE makes the pager recreate every page whenever
    	// notifyDataSetChanged is called.
    	return PagerAdapter.POSITION_NONE;
    }
	
	@Override
	public int getCount()
	{
		// The count comes from the id list, which has the same size as fragments only until mIdl
		// is changed without calling initFragments.
		return mIdl.size();
	}

}
