package com.selrania.gpstrackergatefree;

 /**
  * Wraps activity.refreshFragments as a Runnable so it can be posted or scheduled.
  */
 class LocationRefreshRunnable implements Runnable {
	final MainActivity activity;
    LocationRefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshFragments();
    }
}
