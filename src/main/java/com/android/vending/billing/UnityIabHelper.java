/*
 * Exposes a single process-wide IabHelper to a Unity caller that polls for results instead of
 * receiving callbacks. All state is static. startSetup creates the helper, each asynchronous reply
 * writes a status string into unityResponseData, and getUnityResponseData hands that string out
 * once. The query, purchase and consume methods act only after setup has succeeded; otherwise they
 * write their failure or empty-result string at once. consumeAsync looks purchases up in the
 * inventory saved by the last completed query, so a query must finish before any consume.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabHelper.OnConsumeFinishedListener;
import com.android.vending.billing.IabHelper.OnIabPurchaseFinishedListener;
import com.android.vending.billing.IabHelper.OnIabSetupFinishedListener;
import com.android.vending.billing.IabHelper.QueryInventoryFinishedListener;

import java.util.ArrayList;
import java.util.List;

public class UnityIabHelper {

	private static final int STATE_NULL = 0;
	private static final int STATE_INIT = 1;
	
	/**
	 * Becomes STATE_INIT only after setup reports success; dispose sets it back to STATE_NULL.
	 */
	private static int state=STATE_NULL;
	private static IabHelper iabHelper;
	private static Inventory inventory;
	/**
	 * Mailbox read by getUnityResponseData. An empty string means nothing new, and each new result
	 * overwrites any unread one.
	 */
	private static String unityResponseData="";

	public static void startSetup(Activity activity
			,String base64PublicKey
			,final OnIabSetupFinishedListener onIabSetupFinishedListener){
		synchronized (UnityIabHelper.class) {
			// Does nothing while a helper exists, so repeated calls never start a second setup.
			if(iabHelper==null){
				iabHelper=new IabHelper(activity, base64PublicKey);
				
				unityResponseData="";
				
				iabHelper.startSetup(new OnIabSetupFinishedListener() {
					
					@Override
					public void onIabSetupFinished(IabResult result) {
						Log.i("111111", result.isFailure()+", "+
								result.isSuccess()+", "+
								result.getMessage()+", "+
								result.getResponse());
						
						if(result.isFailure()||!result.isSuccess()){
							unityResponseData="initFail";
							// Dropping the helper on failure lets a later startSetup try again
							// with a fresh IabHelper.
							iabHelper=null;
						}else{
							state=UnityIabHelper.STATE_INIT;
							unityResponseData="initSuccess";
						}
						if(onIabSetupFinishedListener!=null){
							onIabSetupFinishedListener.onIabSetupFinished(result);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Returns the latest status and resets it to "". Each result therefore reaches only one poll,
	 * and polling again before the next reply returns "".
	 */
	public static String getUnityResponseData(){
		String response=null;
		if(unityResponseData!=null){
			response=unityResponseData;
			unityResponseData="";
		}
		return response;
	}
	
	/**
	 * The Activity must forward its results here, or IabHelper never finishes a purchase flow and
	 * the purchase listener never runs.
	 */
	public static void handleActivityResult(int requestCode
			, int resultCode
			, Intent data){
		if(iabHelper!=null){
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static void dispose(){
		synchronized (UnityIabHelper.class) {
			if(iabHelper!=null){
				iabHelper.dispose();
				iabHelper=null;
				state=STATE_NULL;
			}
		}
	}

	/**
	 * An instance method, but it uses only static state, so every instance shares the same helper
	 * and mailbox.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails
			, final String moreSkusStr
			, final QueryInventoryFinishedListener queryInventoryFinishedListener){
		synchronized (UnityIabHelper.class) {
			switch (state) {
			case STATE_INIT:
				List<String> moreSkus=new ArrayList<String>();
				// The comma list is split as given: "gem,coin" becomes the SKUs gem and coin.
				String[] skus=moreSkusStr.split(",");
				for(int i=0;i<skus.length;++i){
					moreSkus.add(skus[i]);
				}
				
				if(moreSkus.size()>0){
					iabHelper.queryInventoryAsync(querySkuDetails
							, moreSkus
							, new QueryInventoryFinishedListener() {
								
								@Override
								public void onQueryInventoryFinished(IabResult result,
										Inventory inv) {

									// Kept for consumeAsync, which finds the purchase to consume
									// by SKU in this inventory.
									UnityIabHelper.inventory=inv;
									
									// Builds the reply from "queryInventoryAsyncSuccess", the
									// number of owned purchases and their SKUs. For example,
									// purchases of gem and coin give
									// "queryInventoryAsyncSuccess,2,gem,coin".
									StringBuilder sb=new StringBuilder();
									sb.append("queryInventoryAsyncSuccess");
									
									List<Purchase> list=inv.getAllPurchases();
									sb.append(",");
									sb.append(list.size());
									for(int i=0;i<list.size();++i){
										sb.append(",");
										sb.append(list.get(i).getSku());
									}
									
									unityResponseData=sb.toString();
									if(queryInventoryFinishedListener!=null){
										queryInventoryFinishedListener.onQueryInventoryFinished(result, inv);
									}
								}
							});
				}else{
					unityResponseData="queryInventoryAsyncSuccess,0";
				}
				break;

			default:
				unityResponseData="queryInventoryAsyncSuccess,0";
				break;
			}
		}
	}
	
	public void launchPurchaseFlow(Activity act
			, String sku
			, int requestCode
			, final String extraData
			, final OnIabPurchaseFinishedListener onIabPurchaseFinishedListener){
		synchronized (UnityIabHelper.class) {
			switch (state) {
			case STATE_INIT:
				iabHelper.launchPurchaseFlow(act
						, sku
						, requestCode
						, new OnIabPurchaseFinishedListener() {
							
							@Override
							public void onIabPurchaseFinished(IabResult result,
									Purchase info) {
								Log.i("111111", result.isFailure()+", "+
										result.isSuccess()+", "+
										result.getMessage()+", "+
										result.getResponse());
								
								// The outcome is reduced to a fixed fail or success string; the
								// message and response code go only to the log and the listener.
								if(result.isFailure()||!result.isSuccess()){
									unityResponseData="launchPurchaseFlowFail";								
								}else{
									unityResponseData="launchPurchaseFlowSuccess";
								}
								
								if(onIabPurchaseFinishedListener!=null){
									onIabPurchaseFinishedListener.onIabPurchaseFinished(result, info);
								}
							}
						}
						, extraData);
				
				break;

			default:
				unityResponseData="launchPurchaseFlowFail";
				break;
			}
		}
	}
	
	public void consumeAsync(String sku
			, final OnConsumeFinishedListener onConsumeFinishedListener){
		synchronized (UnityIabHelper.class) {
			switch (state) {
			case STATE_INIT:
				// The purchase is taken from the inventory saved by the last completed query, so
				// consuming needs a query that has already finished.
				iabHelper.consumeAsync(inventory.getPurchase(sku)
						, new OnConsumeFinishedListener() {
							
							@Override
							public void onConsumeFinished(Purchase purchase,
									IabResult result) {
								Log.i("111111", result.isFailure()+", "+
										result.isSuccess()+", "+
										result.getMessage()+", "+
										result.getResponse());
								
								if(result.isFailure()||!result.isSuccess()){
									unityResponseData="consumeAsyncFail";								
								}else{
									unityResponseData="consumeAsyncSuccess";
								}
								
								if(onConsumeFinishedListener!=null){
									onConsumeFinishedListener.onConsumeFinished(purchase, result);
								}
							}
						});
				
				break;

			default:
				unityResponseData="consumeAsyncFail";
				break;
			}
		}
	}

}
