/*
 * On any broadcast it receives, reschedules every stored local push alarm through a fresh
 * LKPushHelper.
 */
package com.dalritra.lostkaos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LKBootReceiver extends BroadcastReceiver
{

  @Override
  public void onReceive(Context context, Intent intent)
  {
    LKPushHelper pushHelper = new LKPushHelper();
    pushHelper.rebootLocalPush(context);
  }

}
