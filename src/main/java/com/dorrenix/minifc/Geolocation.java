/*
 * Forwards location fixes from the network and GPS providers to a native object identified by a
 * long handle. startLocationUpdates takes the location manager at once and registers this listener
 * on the UI thread, and stopLocationUpdates unregisters it and clears the manager. _providerCount
 * tracks working providers, and when it reaches zero native code is told through
 * stopLocationRequest. Each fix goes to updateLocation with a provider code and float coordinates.
 */
package com.dorrenix.minifc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class Geolocation implements LocationListener {

  private static final int GEOLOCATION_PROVIDER_UNKNOWN = 0;
  private static final int GEOLOCATION_PROVIDER_GPS     = 1;
  private static final int GEOLOCATION_PROVIDER_NETWORK = 2;

  /**
   * An opaque native handle passed back unchanged to both native methods.
   */
  private long _cppGeolocationObj;
  private LocationManager _locationManager = null;
  /**
   * Counts providers that registered, plus enable events minus disable events.
   */
  private int _providerCount = 0;

  public Geolocation (long cppGeolocationObj) {
    _cppGeolocationObj = cppGeolocationObj;
  }

  public void startLocationUpdates() {
    if (_locationManager == null) {
      // Taken before the task runs, so a second start does nothing, and a stop before the task
      // cancels it.
      final LocationManager locationManager = _locationManager = (LocationManager) NativeActivity.instance.getSystemService(Context.LOCATION_SERVICE);
      NativeActivity.instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (_locationManager != locationManager)
            return;
          // Reset for each start, since only registrations made by this task should count.
          _providerCount = 0;
          if (_locationManager != null) {
            // Network provider
            try { _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Geolocation.this);
                  // Zero minimum time and distance request every update; a SecurityException (no
                  // permission) or IllegalArgumentException (no such provider) skips the increment
                  // for that provider.
                  ++_providerCount; } catch (SecurityException | IllegalArgumentException e) {}
            // GPS provider
            try { _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,     0, 0, Geolocation.this);
                  ++_providerCount; } catch (SecurityException | IllegalArgumentException e) {}
            // After this stop _locationManager stays set, so further start calls do nothing until
            // stopLocationUpdates clears it.
            if (_providerCount == 0)
            {
              Log.e("MiniFC", "[Pooka SDK] Error: Missing location service permission\n" +
                              "[Pooka SDK] Solution: Add ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to application manifest");
              stopLocationRequest(_cppGeolocationObj);
            }
          } else {
            Log.e("MiniFC", "Unable to obtain location service manager!");
            stopLocationRequest(_cppGeolocationObj);
          }
        }
      });
    }
  }

  public void stopLocationUpdates() {
    if (_locationManager != null) {
      Log.d("MiniFC", "Geolocation::stopLocationUpdates()");
      // Unregisters for both providers at once, since the same listener was registered for each.
      _locationManager.removeUpdates(this);
      _locationManager = null;
    }
  }

  @Override
  public void onLocationChanged(Location newLocation) {
    String providerName = newLocation.getProvider();
    int provider;
    if (providerName.equals(LocationManager.GPS_PROVIDER))
      provider = GEOLOCATION_PROVIDER_GPS;
    else if (providerName.equals(LocationManager.NETWORK_PROVIDER))
      provider = GEOLOCATION_PROVIDER_NETWORK;
    else
      provider = GEOLOCATION_PROVIDER_UNKNOWN;

    // Latitude and longitude are narrowed from double to float, which keeps about seven
    // significant digits, so 45.123456789 arrives as about 45.12346; accuracy is in meters and
    // time in milliseconds.
    updateLocation( _cppGeolocationObj, // long cppGeolocationObj
                    (float) newLocation.getLatitude(),
                    (float) newLocation.getLongitude(),
                    newLocation.getAccuracy(),
                    newLocation.getTime(),
                    provider );
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    Log.d("MiniFC", "Geolocation::onStatusChanged(): status = " + status);
  }
  
  @Override
  public void onProviderEnabled(String provider) {
    Log.d("MiniFC", "Geolocation::onProviderEnabled(): provider = " + provider);
    // With both providers registered the count is 2: GPS being disabled makes it 1, and network
    // being disabled too makes it 0.
    ++_providerCount;
  }
  
  @Override
  public void onProviderDisabled(String provider) {
    Log.d("MiniFC", "Geolocation::onProviderDisabled(): provider = " + provider);
    --_providerCount;
    // Only an exact zero triggers the stop, so enable events that push the count higher delay it.
    if (_providerCount == 0)
    {
      Log.e("MiniFC", "[Pooka SDK] Error: Location providers are disabled\n" +
                      "[Pooka SDK] Solution: Turn on location service and location providers (e.g. GPS, WiFi)");
      stopLocationRequest(_cppGeolocationObj);
    }
  }

  public static native void stopLocationRequest( long cppGeolocationObj);

  public static native void updateLocation( long cppGeolocationObj,
        float latitude, float longitude, float accuracy, long time, int provider );
}
