// Stand-in for Google Play services' ActivityRecognitionResult: travels in an Intent extra.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Serializable so it can travel in an Intent extra; the real class is Parcelable.
 */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity[] activities;

    public ActivityRecognitionResult(DetectedActivity... activities) {
        this.activities = activities;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities[0];
        for (DetectedActivity activity : activities) {
            if (activity.confidence > best.confidence) {
                best = activity;
            }
        }
        return best;
    }

    public int getActivityConfidence(int activityType) {
        for (DetectedActivity activity : activities) {
            if (activity.getType() == activityType) {
                return activity.confidence;
            }
        }
        return 0;
    }
}
