/*
 * Tracks and switches off a 2D scanner through system broadcasts. The on/off receiver must be
 * registered before sendQueryBroadcast sends ONOFF_GET, or the ONOFF_DATA reply is missed. When a
 * reply reports the scanner running, the receiver stores that flag and immediately broadcasts
 * ONOFF_SET with status false. Unregistering a receiver that was never registered makes
 * Context.unregisterReceiver throw IllegalArgumentException.
 */
package com.miveria.planner1Lite.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/*
 * 处理与键盘扫描相关的状态切换
 */
public class KeyboardHelperUtils {
	private static final String TAG = "KeyboardHelperUtils";
	private Context mContext;
	private MyOnOffBroadcastReceiver onOffReceiver;

	/**
	 * Set only by the receiver, so it still reads true after this class turns the scanner off,
	 * until another ONOFF_DATA arrives.
	 */
	private boolean ser2DIsRun = false;// 查询2D扫描是否已经运行

	public KeyboardHelperUtils(Context context) {
		mContext = context;
		onOffReceiver = new MyOnOffBroadcastReceiver();
	}

	public boolean get2DIsRun() {
		return ser2DIsRun;
	}

	/**
	 * 注册键盘监听
	 */
	public void registionOnOffBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rscja.android.ONOFF_GET");
		filter.addAction("com.rscja.android.ONOFF_DATA");
		mContext.registerReceiver(onOffReceiver, filter);
	}

	/**
	 * 解除键盘监听
	 */
	public void unRegistionOnOffBroadcastReceiver() {
		// Must be paired with an earlier registration on the same Context.
		mContext.unregisterReceiver(onOffReceiver);
		Log.i(TAG, "unRegistionOnOffBroadcastReceiver()");
	}

	/**
	 * 询问2D的打开或关闭状态
	 */
	public void sendQueryBroadcast() {
		Intent intent = new Intent("com.rscja.android.ONOFF_GET");
		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送消息给按键广播接收者进行处理
	 */
	public void sendToOnOffBroadcastReceiver(boolean isRun) {
		Intent intent = new Intent("com.rscja.android.ONOFF_SET");
		intent.putExtra("status", isRun);
		// Receivers of ONOFF_SET read "status" together with this fixed "oper" value.
		intent.putExtra("oper", 2);
		mContext.sendBroadcast(intent);
		Log.i(TAG, "sendToOnOffBroadcastReceiver() isRun=" + isRun);
	}

	/**
	 * 用于处理按键的广播接收者
	 */
	private class MyOnOffBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断接受的是否为自己的广播
			if (intent.getAction().equals("com.rscja.android.ONOFF_DATA")) {
				// The filter also matches ONOFF_GET, so this receiver gets its own queries, which
				// the action check ignores. A missing "data" extra counts as false.
				ser2DIsRun = intent.getBooleanExtra("data", false);
				Log.i("ser2DIsRun=" + ser2DIsRun, "MyOnOffBroadcastReceiver");
				if (ser2DIsRun) {
					sendToOnOffBroadcastReceiver(false);
				}
			}

		}
	}
}
