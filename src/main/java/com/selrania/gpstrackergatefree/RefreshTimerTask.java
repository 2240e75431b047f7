/*
 * Timer task whose run method calls MainActivity.refreshOnUiThread on the Timer's own thread each
 * time the task fires.
 */
package com.selrania.gpstrackergatefree;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {
	  final MainActivity activity;
	    
	  RefreshTimerTask(MainActivity main) {
		  this.activity = main;
	  }
		
	  @Override
	  public void run() {
		  activity.refreshOnUiThread();
	  }
		
}
