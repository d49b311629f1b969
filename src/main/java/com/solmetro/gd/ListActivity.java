/*
 * List activity that owns one LifecycleDelegate and forwards create, pause, resume, start, stop,
 * destroy and user-interaction callbacks to it. Create, pause, start and stop reach the framework
 * first; resume, destroy and user interaction reach the delegate first.
 */
package com.solmetro.gd;

import android.os.Bundle;

/**
 * List activity that forwards its lifecycle events and user interaction to a
 * {@link LifecycleDelegate}.
 */
public class ListActivity extends android.app.ListActivity {

	private LifecycleDelegate delegate;

	@Override
	protected void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		
		// The delegate gets this activity and is built only after super.onCreate returns.
		this.delegate = new LifecycleDelegate(this);
		
		delegate.onCreate();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		delegate.onPause();
	}

	@Override
	protected void onResume() 
	{
		delegate.onResume();
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		delegate.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		delegate.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		delegate.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onUserInteraction() 
	{
		delegate.onUserInteraction();
		super.onUserInteraction();
	}	
}
