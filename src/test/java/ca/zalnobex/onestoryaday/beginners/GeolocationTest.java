/*
 * Checks Geolocation, which registers for location updates and forwards each fix to
 * Engine.updateLocation under the id it was built with, 7 here. The Robolectric location manager
 * delivers simulated fixes and provider changes through the main looper, so each test idles it
 * before reading Engine's calls. Updates need the fine location permission. Without that
 * permission, and once every provider is off, the tests expect stopLocationRequest(7).
 */
package ca.zalnobex.onestoryaday.beginners;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorrenix.minifc.Geolocation;
import com.dorrenix.standin.Engine;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
  private OneStoryADay activity;
  private ShadowLocationManager locationManager;
  /**
   * The id 7 comes back as the first argument of every call Geolocation makes to Engine.
   */
  private final Geolocation geolocation = new Geolocation(7);

  @Before
  public void startApp() {
    activity = Robolectric.buildActivity(OneStoryADay.class).setup().get();
    locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    Engine.clear();
  }

  /**
   * Builds a fix whose values never change, so only the provider differs between calls: 45.5,
   * -73.25, accuracy 5.0 and time 1000 show up unchanged in updateLocation.
   */
  private static Location fix(String provider) {
    Location location = new Location(provider);
    location.setLatitude(45.5);
    location.setLongitude(-73.25);
    location.setAccuracy(5f);
    location.setTime(1000L);
    return location;
  }

  @Test
  public void fixesReachTheEngineWithTheirProviderUntilStopped() {
    // Granted before start so the updates can be registered.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    geolocation.startLocationUpdates();
    locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER));
    locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
    shadowOf(Looper.getMainLooper()).idle();
    // A fix passed straight to onLocationChanged needs no looper and is recorded at once.
    geolocation.onLocationChanged(fix("fused"));
    // The last argument encodes the provider: gps gives 1, network gives 2, and the other name,
    // "fused", gives 0.
    assertEquals(List.of("updateLocation(7, 45.5, -73.25, 5.0, 1000, 1)", "updateLocation(7, 45.5, -73.25, 5.0, 1000, 2)",
        "updateLocation(7, 45.5, -73.25, 5.0, 1000, 0)"), Engine.calls());

    Engine.clear();
    // After stop, a simulated fix reaches no listener and Engine records nothing.
    geolocation.stopLocationUpdates();
    locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(), Engine.calls());
  }

  /** Refuses updates without a location permission, as Android does and Robolectric does not. */
  @Implements(LocationManager.class)
  public static class PermissionCheckingLocationManager extends ShadowLocationManager {
    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
      // Throws SecurityException when the permission is missing; otherwise it registers the
      // listener as the base shadow does.
      if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        throw new SecurityException("no location permission");
      super.requestLocationUpdates(provider, minTime, minDistance, listener);
    }
  }

  @Test
  @Config(shadows = PermissionCheckingLocationManager.class)
  public void noProviderRegisteredWithoutPermissionStopsTheRequest() {
    geolocation.startLocationUpdates();
    // With every registration refused, Geolocation reports stopLocationRequest(7) once.
    assertEquals(List.of("stopLocationRequest(7)"), Engine.calls());
  }

  @Test
  public void disablingEveryProviderStopsTheRequestOnce() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Network is enabled here, so two providers are on when updates start.
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    geolocation.startLocationUpdates();
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    // Turning GPS off alone leaves network on, so there is no stop yet.
    assertEquals(List.of(), Engine.calls());
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    locationManager.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    // Once network and passive are off too, the stop is reported exactly once, not once per
    // provider.
    assertEquals(List.of("stopLocationRequest(7)"), Engine.calls());
  }

  @Test
  public void aProviderEnabledAgainCountsAgain() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    geolocation.startLocationUpdates();
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // Turning GPS off twice, with an enable in between, must not count as two providers lost;
    // network is still on, so nothing is reported.
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(), Engine.calls());
  }
}
