/*
 * Activity with no screen of its own that takes its launch intent, passes it with the caller's
 * component to a statically held controller, and then finishes at once. An intent carrying the
 * front command extra set to true is only logged. The controller is supplied from elsewhere
 * through setController2. That setter and the hand-off are both static synchronized, so they share
 * one class lock.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.gt.icc.controller.IccController;
import com.solmetro.gt.ndkproxy.util.GTLog;

public final class IccActivity extends Activity
{
	private static final String logTag = IccActivity.class.getSimpleName();
	
    /**
     * Shared by all instances; while it is null, any incoming intent is dropped after logging.
     */
    private static IccController controller = null;
    
    /** 
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        GTLog.log(16, getLogPrefix(), "onCreate() IN\n");
                
        Intent targetIntent = getIntent();
        if (targetIntent != null)
        {
        	if (targetIntent.getBooleanExtra("ICC_activity_FRONT_command", false))
        	{
        		// Only used to bring the task to the front; nothing to hand off.
        		GTLog.log(16, getLogPrefix(), "IccActivity used to bring Task to Front\n");
        	}
        	else
        	{
        		// getCallingActivity returns null unless the activity was started for a result, so
        		// the controller may receive a null caller.
        		handOffToController(targetIntent, getCallingActivity());
        	}
        }
        
        // Runs on every path, including a null intent, so the activity closes after each launch.
        finish();

        GTLog.log(16, getLogPrefix(), "onCreate() OUT\n");
    }
    
	
	@Override
	public final void onStart()
	{
		super.onStart();
        GTLog.log(16, getLogPrefix(), "onStart()\n");
	}
	
	
	@Override
	public final void onResume()
	{
		super.onResume();
        GTLog.log(16, getLogPrefix(), "onResume()\n");
	}
	
	
	@Override
	public final void onPause()
	{
		super.onPause();
        GTLog.log(16, getLogPrefix(), "onPause()\n");
	}
	
	
	@Override
	public final void onStop()
	{
		super.onStop();
        GTLog.log(16, getLogPrefix(), "onStop()\n");
	}
	
	
	@Override
	public final void onRestart()
	{
		super.onRestart();
        GTLog.log(16, getLogPrefix(), "onRestart()\n");
	}
	
	
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		GTLog.log(16, getLogPrefix(), "onDestroy()\n");
	}
	
	  
    private static synchronized void handOffToController(Intent intent, ComponentName caller)
    {        
        GTLog.log(16, logTag, "handOff_to_Controller() IN: _controller: " + controller);
        
        if (controller != null)
        {
            controller.handleIntent(intent, caller);
        }
        
        GTLog.log(16, logTag, "handOff_to_Controller() OUT\n");
    }
    
    
	public static synchronized void setController2(IccController someController)
	{
        GTLog.log(16, logTag, "setController(): " + someController);
        
        controller = someController;
	}
	
    
    private String getLogPrefix()
    {
    	// Puts the application's package name in front of the tag so log lines from different apps
    	// can be told apart.
    	return getApplication().getPackageName() + ":: " + logTag;
    }
}
