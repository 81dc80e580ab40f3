/*
 * Wraps the Google Play in-app billing service, bound through AIDL, and reports every outcome to a
 * Callback as a Hashtable. bindService must run first, because mService is set only when
 * onServiceConnected fires. Until then the other calls throw inside their try blocks and report a
 * failure or an empty result. getPurchases and consumePurchase make the remote calls on their own
 * threads, so their callbacks arrive off the main thread. buy keeps its callback in a field until
 * the Activity passes the purchase result back through onActivityResult, and unbindService
 * releases the binding.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class MyIabHelper {

	// Callback receiving billing responses
	public static interface Callback {
		public void response(Hashtable<Object,Object> data);
	};

	private IInAppBillingService mService;
	/**
	 * The pending purchase callback. While it is non-null a purchase flow is in progress, and any
	 * further buy call fails at once.
	 */
	private Callback callback;
	private ServiceConnection connection;

	/**
	 * The callback given here goes only to the connection listener, which reports INIT_SUCCESS or
	 * INIT_FAIL; it is not stored in the callback field.
	 */
	public void bindService(Activity activity,final Callback callback) {
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The connection is kept so that unbindService can hand the same object back to Android.
		activity.bindService(serviceIntent, connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;

				Hashtable<Object,Object> data=new Hashtable<Object, Object>();
				data.put("stateCode", "INIT_FAIL");
				if(callback!=null){
					callback.response(data);
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);

				Hashtable<Object,Object> data=new Hashtable<Object, Object>();
				data.put("stateCode", "INIT_SUCCESS");
				if(callback!=null){
					callback.response(data);
				}
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Must be called from the Activity's own onActivityResult. It forwards requestCode, resultCode
	 * and the Intent to the pending buy callback once, then clears that callback so a new buy can
	 * start. If no callback is pending, the result is dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		Hashtable<Object,Object> result=new Hashtable<Object, Object>();
		result.put("requestCode", requestCode);
		result.put("resultCode", resultCode);
		result.put("data", data);
		if(this.callback!=null){
			this.callback.response(result);
			this.callback=null;
		}
	}
	
    public void getPurchases(final String packageName,final Callback callback){
    	new Thread(){
    		public void run() {
    			Bundle ownedItems =null;
    			try{
    				// API version 3, item type "inapp" and a null continuation token fetch only
    				// the first page of owned items. If the call throws, the callback still gets a
    				// table, just without the ownedItems key.
    				ownedItems = mService.getPurchases(3, packageName, "inapp", null);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			Hashtable<Object,Object> data=new Hashtable<Object, Object>();
    			if(ownedItems!=null){
    				data.put("ownedItems", ownedItems);
    			}
    			if(callback!=null){
    				callback.response(data);
    			}
    		};
    	}.start();
    }
    
    public void buy(Activity activity
    		,String productId
    		,Callback callback
    		){
		if(this.callback==null){
			this.callback=callback;

			try {
				String packageName=activity.getPackageName();
				Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, productId, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code 1001 comes back in onActivityResult, which lets the caller tell
				// this purchase result apart from others.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						1001,
						new Intent(),
						0,
						0,
						0);
			} catch (Exception e) {
				e.printStackTrace();
				// no purchase flow was started, so release the pending callback
				this.callback=null;

				Hashtable<Object,Object> data=new Hashtable<Object, Object>();
				data.put("stateCode", "buyFail");
				if(callback!=null){
					callback.response(data);
				}
			}
		}else{
			Hashtable<Object,Object> data=new Hashtable<Object, Object>();
			data.put("stateCode", "buyFail");
			if(callback!=null){
				callback.response(data);
			}
		}
    }
    
    public void consumePurchase(final String packageName,final String productId,final Callback callback){
    	new Thread(){
    		public void run() {
    			Bundle ownedItems=null;
    			try{
    				ownedItems = mService.getPurchases(3, packageName, "inapp", null);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			if(ownedItems!=null){
    				// Get the list of owned items
    				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

    				boolean success=false;
    				JSONObject jsonObject=null;
    				// Each entry is a JSON string. The first entry whose productId equals the
    				// argument is consumed using its purchaseToken, and the loop stops there. If
    				// that consume call throws, the scan goes on and success stays false.
    				for (int i = 0; i < purchaseDataList.size(); i++) {
    					// Parse the purchase data JSON
    					try{
    						jsonObject= new JSONObject(purchaseDataList.get(i));
    					}catch(Exception e){
    						e.printStackTrace();
    					}
    					
    					if(jsonObject!=null){
    						if(jsonObject.optString("productId").equals(productId)){
    							try{
    								mService.consumePurchase(3, packageName, jsonObject.optString("purchaseToken"));
    								success=true;
    								break;
    							}catch(Exception e){
    								e.printStackTrace();
    							}
    						}	
    					}
    				}
    				
    				Hashtable<Object,Object> data=new Hashtable<Object, Object>();
    				data.put("stateCode", success?"consumePurchaseSuccess":"consumePurchaseFail");
    				if(callback!=null){
    					callback.response(data);
    				}
    				
    			} else {
    				Hashtable<Object,Object> data=new Hashtable<Object, Object>();
    				data.put("stateCode", "consumePurchaseFail");
    				if(callback!=null){
    					callback.response(data);
    				}
    			}
    		};
    	}.start();
    }

	/**
	 * Calling this again does nothing, because connection is null after the first call.
	 */
	public void unbindService(Activity activity) {
		if(connection!=null){
			activity.unbindService(connection);
			connection=null;
			mService = null;
		}
	}
}
