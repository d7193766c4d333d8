/*
 * Connects Cordova JavaScript calls to an Android ad library. initialize sets up the ad manager
 * singleton once. execute then reads the first argument, moves onto the UI thread and picks one of
 * four helpers by action name. Three helpers ask singleton managers to show a splash, insert or
 * footer ad on the current Activity, and their listeners do nothing. The hide helper instead looks
 * up the footer ad's close button by id in every window root view and clicks it.
 */
package com.tormeren.cordova;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.libs.fixed.OnFixedADListener;
import com.fenrotia.adlib.libs.fixed.foot.FixedFootADManager;
import com.fenrotia.adlib.libs.insert.InsertADManager;
import com.fenrotia.adlib.libs.insert.InsertADSettings;
import com.fenrotia.adlib.libs.insert.OnInsertADListener;
import com.fenrotia.adlib.libs.splash.OnSplashADListener;
import com.fenrotia.adlib.libs.splash.SplashADManager;
import com.fenrotia.adlib.libs.splash.SplashADSettings;
import com.tormeren.qinqinmh.R;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Shengads extends CordovaPlugin {

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Context context = this.cordova.getContext();
		// Cordova calls initialize before any execute, so the ad manager is set up before any show
		// request arrives.
		AdManager.getInstance().init(context, "YOUR_APP_ID", "YOUR_APP_SECRET", true);
		Log.e("Shengads","ShengAds 初始化");
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		// getString(0) throws JSONException when args is empty, so a call with no arguments fails
		// before any UI work. message reaches every helper, but none of them reads it.
		final String message = args.getString(0);
		final Shengads plugin = this;
		// Ad views are created and clicked here, so all helper calls are posted to the Android UI
		// thread. execute itself returns before they run.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (action){
				case "showSplashAD":
				  plugin.showSplashAD(message, callbackContext);
				  break;
				case "showInsertAD":
				  plugin.showInsertAD(message, callbackContext);
				  break;
				case "showFootFixedAD":
				  plugin.showFootFixedAD(message, callbackContext);
				  break;
				case "hideFootFixedAD":
				  plugin.hideFootFixedAD(message, callbackContext);
				  break;
				default:
					// An unknown action name shows the footer ad instead of being rejected.
					plugin.showFootFixedAD(message, callbackContext);
				}
				// Success is sent as soon as the show or hide call returns, unless hideFootFixedAD
				// has already answered with an error (Cordova sends only the first answer). Results
				// from the ad listeners are never passed back to JavaScript.
				callbackContext.success();
			}
		});

		// Returning true tells Cordova that every action, known or not, was handled.
		return true;
	}

	/**
	 * 开机广告
	 */
	private void showSplashAD(String message, CallbackContext callbackContext) {
		// 开机广告
		Activity context = cordova.getActivity();
		SplashADSettings settings  = new SplashADSettings();
		settings.setDelayedShowSplashTime(3000);
	    // The splash settings get the running Activity's own class as their target class.
	    settings.setTargetClass(context.getClass());
	    SplashADManager.getInstance().showSplashAD(context, settings, new OnSplashADListener(){
	    	 @Override
	    	 public void onShowSuccess() {
	    		 // 广告显示成功
	    	 }
	    	 @Override
	    	 public void onShowFailed(String error) {
	    		 // 广告显示失败
	    	 }
	    	 @Override
	    	 public void onSplashClicked() {
	    		 // 点击了广告
	    	 }
	    	 @Override
	    	 public void onSplashClosed() {
	    		 // 广告被关闭
	    	 }
	    });
	}

    /**
	 * 插屏广告
	 */
	private void showInsertAD(String message, CallbackContext callbackContext) {
		Activity context = cordova.getActivity();
		InsertADSettings settings  = new InsertADSettings();
	    // This delay is 1000, a third of the splash ad's 3000.
	    settings.setDelayedShowInsertTime(1000);
	    InsertADManager.getInstance().showInsertAD(context, settings, new OnInsertADListener(){
	    	 @Override
	    	 public void onShowSuccess() {
	    		 // 广告显示成功
	    	 }

	    	 @Override
	    	 public void onShowFailed(String error) {
	    		 // 广告显示失败
	    	 }

	    	 @Override
	    	 public void onInsertClicked() {
	    		 // 点击了广告
	    	 }

	    	 @Override
	    	 public void onInsertClosed() {
	    		 // 广告被关闭
	    	 }
	    });
	}

    /**
	 * 底部浮动广告
	 */
	private void showFootFixedAD(String message, CallbackContext callbackContext) {
		Log.e("Shengads","showFootFixedAD");
		Activity context = cordova.getActivity();
	    FixedFootADManager.getInstance().showFootFixedAD(context, new OnFixedADListener(){
	    	 @Override
	    	 public void onShowSuccess() {
	    		 // 广告显示成功
	    	 }

	    	 @Override
	    	 public void onShowFailed(String error) {
	    		 // 广告显示失败
	    	 }

	    	 @Override
	    	 public void onFixedClicked() {
	    		 // 点击了广告
	    	 }

	    	 @Override
	    	 public void onFixedClosed() {
	    		 // 广告被关闭
	    	 }
	    });
	}

     /**
	 * 关闭底部浮动广告
	 */
	private void hideFootFixedAD(String message, CallbackContext callbackContext) {
		Log.e("Shengads","hideFootFixedAD");
		try {
			// Walk all window root views and click the ad's close button wherever it is found
			Class<?> wmgCl = Class.forName("android.view.WindowManagerGlobal");
			// getInstance is static, so it is invoked with a null receiver.
			Object wmgInstance = wmgCl.getMethod("getInstance").invoke(null);
			Method getViewRootNames = wmgCl.getMethod("getViewRootNames");
			Method getRootView = wmgCl.getMethod("getRootView", String.class);

			// WindowManagerGlobal is reached only through reflection. A missing class or method,
			// or a blocked call, throws and lands in the catch below.
			String[] rootNames = (String[]) getViewRootNames.invoke(wmgInstance);
			for (String rootName : rootNames) {
				View rootView = (View) getRootView.invoke(wmgInstance, rootName);
				Log.i("logRootViews", "Found root view: " + rootName + ": " + rootView);
				// Each root view is searched for the ad's close-button id from the app's R class.
				// If no footer ad is showing, findViewById returns null and nothing is clicked,
				// yet execute still reports success.
				View closeButton = rootView.findViewById(R.id.ivClose);
				if(closeButton != null){
					closeButton.performClick();}
				Log.i("logRootViews", "Found closeButton: " + closeButton);
			}
		}catch(Exception e){
			e.printStackTrace();
			// This error is sent before execute calls success, so JavaScript receives the error.
			callbackContext.error(e.toString());
		}
	}
}
