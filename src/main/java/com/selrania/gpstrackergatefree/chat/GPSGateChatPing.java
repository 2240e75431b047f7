/*
 * Receives the service's repeating alarm broadcast and sends one ping through the writer shared
 * with the running connection.
 */
package com.selrania.gpstrackergatefree.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GPSGateChatPing extends BroadcastReceiver
{
  String className = getClass().getSimpleName();
  
	@Override
	public void onReceive(Context context, Intent intent) {
		
		new GPSGateChatService().sendPing();
	}
}
