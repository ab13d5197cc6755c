/*
 * Abstract base for support-library fragments that logs each lifecycle callback under a per-class
 * TAG through CommonUtil.debug and offers typed get and set helpers over the fragment's arguments
 * Bundle. All the helpers go through getBundles, which creates and attaches an arguments Bundle
 * the first time one is needed, so the setters also work on a fragment built without arguments.
 * onActivityCreated hands the saved state to the overridable restoreState hook and then marks
 * isRetained true.
 */
package com.eltatix.ledi.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltatix.util.CommonUtil;

abstract public class BaseFragment extends Fragment {
	/**
	 * Built at construction from the runtime subclass name, so each subclass logs under its own
	 * tag.
	 */
	protected final String TAG = "Wheel365--Ledi--" + this.getClass().getSimpleName();
	
	protected boolean isRetained=false;//Fragment被意外destroy时是否被retain(restore)

	protected BaseFragment(){
		super();
	}

	protected void setIntArgument(String name, int val) {
		Bundle b = getBundles();
		b.putInt(name, val);
	}
	
	protected void setStringArgument(String name, String val) {
		Bundle b = getBundles();
		b.putString(name, val);
	}
	
	/**
	 * Returns the arguments Bundle, creating and attaching an empty one on first use. The
	 * framework accepts setArguments only before the fragment becomes active, so the first call on
	 * a fragment without arguments should come early, for example from a subclass constructor.
	 */
	private Bundle getBundles() {
		Bundle b = getArguments();
		if (b == null) {
			b = new Bundle();
			setArguments(b);
		}
		return b;
	}
	
	protected int getIntArgument(String name) {
		// A missing key reads as -1, so callers cannot tell a stored -1 from an absent value.
		int i=getBundles().getInt(name, -1);
		return i;
	}
	
	protected String getStringArgument(String name) {
		Bundle b = getBundles();
		return b.getString(name);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after super, so a subclass override sees the activity already created;
		// savedInstanceState is null on a fresh start.
		restoreState(savedInstanceState);
		CommonUtil.debug(TAG, "onActivityCreated");
		
		// From the first onActivityCreated on, isRetained stays true for this instance, so a later
		// pass or a subclass can tell the instance has already been through here once.
		if(!isRetained){
			isRetained=true;
		}
	}
	
    /**
     * Hook for subclasses; the base only logs.
     */
    protected void restoreState(Bundle savedInstanceState) {
        CommonUtil.debug(TAG, "restoreState");
    }


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		CommonUtil.debug(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.debug(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CommonUtil.debug(TAG, "onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CommonUtil.debug(TAG, "onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		CommonUtil.debug(TAG, "onDetach");
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		CommonUtil.debug(TAG, "onInflate");
	}

	@Override
	public void onPause() {
		super.onPause();
		CommonUtil.debug(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonUtil.debug(TAG, "onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CommonUtil.debug(TAG, "onSaveInstanceState");
	}

	@Override
	public void onStart() {
		super.onStart();
		CommonUtil.debug(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		CommonUtil.debug(TAG, "onStop");
	}
	
}
