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
		// index i, also after mIdl is rebuilt (see getItem).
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
    	if (position >= mIdl.size() || position < 0)
    		item = null;
    	else
    	{
    		// The pager keeps its pages by position, so after mIdl is rebuilt a new position gets a
    		// new page and each page takes the id now at its position.
    		if (position >= fragments.size())
    			fragments.add(FragmentContact.newInstance(mIdl.get(position)));
    		fragments.get(position).getArguments().putInt(FragmentContact.STATE_PAGENUM, mIdl.get(position));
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
		// The count comes from the id list; getItem adds the page of a position that has none.
		return mIdl.size();
	}

}
