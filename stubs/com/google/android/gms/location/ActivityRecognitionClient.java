// Stand-in for Google Play services' ActivityRecognitionClient: keeps the PendingIntent that
// detected activities would be sent to.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient {
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    public PendingIntent pendingIntent;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                                     GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    public void connect() {
        // Always connects; the failure listener is never called.
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onConnected(null));
    }

    /**
     * Only stores the intent; unlike Play services, this stub never sends activity results to it.
     */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        pendingIntent = callbackIntent;
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        if (pendingIntent == callbackIntent) {
            pendingIntent = null;
        }
    }

    /** A closed connection delivers no more activities. */
    public void disconnect() {
        pendingIntent = null;
    }
}
