/*
 * Takes each fired local push alarm and passes the intent's extras to a lazily created
 * LKPushHelper, which builds and posts the notification.
 */
package com.dalritra.lostkaos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LKLocalPushReceiver extends BroadcastReceiver {

	private LKPushHelper m_pushHelper = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (m_pushHelper == null) {
			m_pushHelper = new LKPushHelper();
		}
		
		m_pushHelper.sendNotification(context, intent.getExtras());
	}
}
