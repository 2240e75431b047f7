/*
 * Receives activity-recognition results delivered as intents and records the most probable
 * detected activity. For each intent that carries a result, it logs the activity type and
 * overwrites two integers in the private "Motion" preferences: the type under "ReturnInt" and its
 * confidence under "Prob". Intents without a result are ignored.
 */
package com.selrania.gpstrackergatefree.motion;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.selrania.gpstrackergatefree.utilities.Logger;

public class ActivityRecognitionIntentService extends IntentService {

	private String logTag = getClass().getSimpleName();

	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			Logger.log(logTag, "Activity detected with id " + result.getMostProbableActivity().getType(), getBaseContext(), false);
			Log.i(logTag, "Activity detected with id " + result.getMostProbableActivity().getType());

			SharedPreferences sharedPref = getSharedPreferences("Motion", MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			// Each result replaces the previous pair, and commit writes synchronously, so both
			// values are stored together when it returns.
			sharedPrefEditor.putInt("ReturnInt", result.getMostProbableActivity().getType());
			sharedPrefEditor.putInt("Prob", result.getActivityConfidence(result.getMostProbableActivity().getType()));
			sharedPrefEditor.commit();

		}
	}
}
