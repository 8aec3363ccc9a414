/*
 * On boot, resets the stored "lastscheduledrefresh" value to 0 and then starts RefreshService
 * unless "refresh.enabled" is false; a missing preference counts as enabled.
 */
package com.mobile.mother.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.mother.service.RefreshService;
import com.mobile.mother.utils.PrefUtils;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PrefUtils.putLong("lastscheduledrefresh", 0);
		if (PrefUtils.getBoolean("refresh.enabled", true)) {
			context.startService(new Intent(context, RefreshService.class));
		}
	}
}
