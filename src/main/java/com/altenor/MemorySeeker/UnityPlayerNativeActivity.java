/*
 * Hosts the Unity player inside a native activity and bridges in-app billing requests to it.
 * Lifecycle, focus, configuration and input events are forwarded to the UnityPlayer. Each billing
 * method starts an asynchronous request through MyIabHelper, and its callback writes a status
 * string into unityResponseData. The Unity side polls that string with getUnityResponseData, which
 * hands it over once and clears it. Only the latest result is kept, so a second callback before a
 * poll overwrites the first. onCreate must run first, since it creates both the player and the
 * billing helper.
 */
package com.altenor.MemorySeeker;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.android.vending.billing.MyIabHelper;
import com.android.vending.billing.UnityIabHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;

public class UnityPlayerNativeActivity extends NativeActivity {
	
	protected UnityPlayer mUnityPlayer;
	
	/**
	 * 响应数据（从外部传递到Unity）
	 */
	public String unityResponseData = "";

	//Pay
	public MyIabHelper iabHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Clears the surface callback NativeActivity installs, leaving the window surface to the
		// UnityPlayer view set below.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// Every billing method, onActivityResult and onDestroy dereference this helper, so they
		// all depend on onCreate having run.
		iabHelper = new MyIabHelper();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result is passed to both helpers without filtering by request code here.
		iabHelper.onActivityResult(requestCode, resultCode, data);
		UnityIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 获取Unity响应数据，后在读取后清空
	 * @return Unity响应数据字符串
	 */
	public String getUnityResponseData() {
		// Returns an empty string when nothing is pending. After a successful buy, the first call
		// returns "buySuccess" and the next returns "".
		String str = "";
		if(unityResponseData.length() > 0) {
			str = unityResponseData;
			unityResponseData = "";
		}
		return str;
	}

	public void startSetup(final String base64PublicKey)
	{
        // The result is "initSuccess" only when stateCode equals "INIT_SUCCESS"; any other state
        // gives "initFail".
        iabHelper.bindService( this ,new MyIabHelper.Callback() {
            public void response(Hashtable< Object, Object > table)
            {
                String state=(String)table.get("stateCode");
                
                if (state.equals("INIT_SUCCESS"))
                {
                    unityResponseData = "initSuccess";
                    System.out.println("111111 1");
                }
                else
                {
                    unityResponseData = "initFail";
                }
            }
        } );
    }
	
	public void queryInventoryAsync(boolean querySkuDetails , final String itemId)
	{
        // Counts how often itemId appears in the owned list. For the list [a, b, a] and itemId a,
        // the result is "0,2".
        iabHelper.getPurchases( super.getPackageName() , new MyIabHelper.Callback()
	    {
	        public void response(Hashtable< Object, Object > table)
	        {
	            Bundle bundle = (Bundle)table.get( "ownedItems" );
                ArrayList<String> ownedSkus =
                bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                
                int count = 0;
                for ( int i = 0; i < ownedSkus.size(); ++i )
                {
                    if ( itemId.equals( ownedSkus.get( i ) ) )
                    {
                        ++count;
                    }
                }

                unityResponseData = "0," + count;
                System.out.println("111111 2" + count);
	        }
	    });
	}
	
	public void buy(String itemId)
	{
	    iabHelper.buy( this ,itemId , new MyIabHelper.Callback()
        {
            public void response(Hashtable< Object, Object > table)
            {
                // A missing resultCode is reported as buyFail before the Integer unboxing below,
                // which would otherwise throw a NullPointerException.
                if (table.get("resultCode") == null)
                {
                    unityResponseData = "buyFail";
                    return;
                }
                int requestCode=(Integer)table.get("requestCode");
                int resultCode=(Integer)table.get("resultCode");
                
                // Only request code 1001 together with RESULT_OK counts as success; any other
                // combination is buyFail.
                if (requestCode==1001)
                {
                    if (resultCode==Activity.RESULT_OK)
                    {
                        unityResponseData = "buySuccess";
                        System.out.println("111111 3" );
                    }
                    else
                    {
                        unityResponseData = "buyFail";
                        System.out.println("111111 4" );
                    }
                }
                else
                {
                    unityResponseData = "buyFail";
                    System.out.println("111111 5" );
                }
            }
        });
	}
	
	public void consumePurchase(String itemId)
	{
        iabHelper.consumePurchase(super.getPackageName() , itemId, new MyIabHelper.Callback()
        {
            public void response(Hashtable< Object, Object > table)
            {
                // The helper's stateCode is passed through unchanged, so Unity receives whatever
                // string the helper reports.
                unityResponseData = (String)table.get( "stateCode" );
                System.out.println("111111 6" + unityResponseData);
            }
        });

	}
	
	@Override protected void onDestroy ()
	{
		// The player quits before super.onDestroy runs, and the billing service is unbound only
		// after that.
		mUnityPlayer.quit();
		super.onDestroy();

		iabHelper.unbindService(this);
	}

	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		mUnityPlayer.configurationChanged(newConfig);
	}	

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events are injected here. Other keys take normal dispatch, which
		// reaches onKeyDown and onKeyUp below; those also forward the event to Unity.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Unity's injectEvent result is returned as the handled flag, so unhandled events fall back to
	 * the default behaviour.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }		
	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
}
