/*
 * Serves the fused client from the platform GPS provider alone, where Play services fuses several
 * sources; any other method, including equals, hashCode and toString on this proxy, throws
 * UnsupportedOperationException, unlike the real client.
 */
package stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' fused location client, which Robolectric lacks: a
 * Robolectric shadow of LocationServices whose client is served by the platform
 * LocationManager's GPS provider (fed in tests with ShadowLocationManager.simulateLocation).
 * It serves the calls the app makes: requestLocationUpdates with a callback and a looper,
 * removeLocationUpdates of that callback, and getCurrentLocation.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        String gps = LocationManager.GPS_PROVIDER;
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
            FusedLocationProviderClient.class.getClassLoader(),
            new Class<?>[] {FusedLocationProviderClient.class}, (self, m, a) -> {
                switch (m.getName()) {
                    case "requestLocationUpdates": {
                        LocationRequest r = (LocationRequest) a[0];
                        LocationCallback cb = (LocationCallback) a[1];
                        LocationListener l = loc ->
                            cb.onLocationResult(LocationResult.create(Collections.singletonList(loc)));
                        listeners.put(cb, l);
                        lm.requestLocationUpdates(gps, r.getIntervalMillis(),
                            r.getMinUpdateDistanceMeters(), l, (Looper) a[2]);
                        return Tasks.forResult(null);
                    }
                    case "removeLocationUpdates": {
                        LocationListener l = listeners.remove(a[0]);
                        if (l != null) lm.removeUpdates(l);
                        return Tasks.forResult(null);
                    }
                    case "getCurrentLocation": {
                        CurrentLocationRequest r = (CurrentLocationRequest) a[0];
                        Location last = lm.getLastKnownLocation(gps);
                        if (last != null && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()
                                <= r.getMaxUpdateAgeMillis() * 1000000L)
                            return Tasks.forResult(last);
                        TaskCompletionSource<Location> t = new TaskCompletionSource<>();
                        // The cancellation token in a[1] is ignored here, unlike Play services,
                        // which cancels the pending request through it.
                        lm.getCurrentLocation(gps, null, ctx.getMainExecutor(), t::trySetResult);
                        return t.getTask();
                    }
                    default:
                        throw new UnsupportedOperationException(m.getName());
                }
            });
    }
}
