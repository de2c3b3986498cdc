/*
 * Gets a coarse, low-power location and stores latitude and longitude as strings in
 * PushApp.gps_lat and PushApp.gps_long. getLocation starts a handler thread, registers for updates
 * on its looper, and then applies the last known fix at once. Later updates arrive on that thread
 * and overwrite the same fields until stopGetLocation removes the listener and quits the thread.
 * The status and provider callbacks do nothing.
 */
package com.branotix;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.HandlerThread;

public class GPSClass implements LocationListener {
	private LocationManager mLocationManager;
	// 位置情報は別スレッドで受ける(呼び出し元はUIスレッドで待つため)
	private HandlerThread mThread = new HandlerThread("GPSClass");

	public GPSClass(LocationManager lm) {
		mLocationManager = lm;
	}

	public void getLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider = mLocationManager.getBestProvider(criteria, true);
		// The thread has to be started before getLooper is used. A Thread can be started only
		// once, so getLocation can run only once per instance.
		mThread.start();
		// A minimum time and distance of 0 ask for every update the provider produces.
		mLocationManager.requestLocationUpdates(provider, 0, 0, this, mThread.getLooper());

		Location location = mLocationManager.getLastKnownLocation(provider);
		// Passing the cached fix through onLocationChanged fills the fields right away; a null
		// fix, when none is cached, is ignored there.
		onLocationChanged(location);
	}

	// 位置情報が変化したとき
	@Override
	public void onLocationChanged(Location location) {
		// 最後の位置情報が無い場合は何もしない
		if (location == null) {
			return;
		}
		PushApp.gps_lat = String.valueOf(location.getLatitude());
		PushApp.gps_long = String.valueOf(location.getLongitude());
	}

	// 位置情報の測定中に状態が変化したとき
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch(status){
			case LocationProvider.AVAILABLE:
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			case LocationProvider.OUT_OF_SERVICE:
				break;
		}
	}

	//  GPSがOFFになったとき
	@Override
	public void onProviderDisabled(String provider) {
	}

	// GPSがONになったとき
	@Override
	public void onProviderEnabled(String provider) {
	}

	public void stopGetLocation(){
		if (mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}
		// The listener is removed before the looper quits, so no further callbacks are delivered
		// to a stopped thread.
		mThread.quit();
	}
}
