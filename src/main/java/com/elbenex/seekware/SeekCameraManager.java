package com.elbenex.seekware;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * The manager class for initializing the Seek Camera devices.
 *
 * The manager registers a receiver when started and checks for a USB device when resumed. If a
 * device is found, USB permission is requested and the receiver waits for android's permission
 * intent to open the camera.
 *
 */
public class SeekCameraManager implements LifecycleObserver {

  private IntentFilter intentFilter;
  protected Context context;
  private boolean registered;
  private static final String TAG = SeekCameraManager.class.getSimpleName();

  SeekCameraReceiver receiver;

  /**
   * Constructor used when the state changes of the object are of interest to the developer.
   * @param context the activity or fragment context
   * @param callback the camera state listener
   */
  public SeekCameraManager(Context context, Handler handler, SeekCamera.StateCallback callback) {
    this(context, callback);
    receiver = new SeekCameraReceiver(this, this.context, handler, callback);
    // Observed once the receiver exists: an owner already started or resumed dispatches ON_START
    // and ON_RESUME at once.
    ((LifecycleOwner) this.context).getLifecycle().addObserver(this);
  }

  protected SeekCameraManager(Context context, SeekCamera.StateCallback callback) {
    this.context = context;
    // Set the intent action types.
    intentFilter = new IntentFilter();
    // The two custom actions are broadcast by this package: one carries the USB permission result,
    // the other triggers a device scan.
    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    intentFilter.addAction("com.elbenex.seekdemo.USB_PERMISSION");
    intentFilter.addAction("com.elbenex.seekdemo.CHECK_FOR_DEVICES");
  }

  /**
   * Scans only when no camera is open, so resuming with a live camera does not request permission
   * again.
   */
  private synchronized void findDevices() {
    if (receiver.camera == null) {
      context.sendBroadcast(new Intent("com.elbenex.seekdemo.CHECK_FOR_DEVICES"));
    }
  }

  /**
   * The registered flag prevents double registration when ON_START fires repeatedly.
   */
  private void registerReceiver() {
    if (!registered) {
      SeekLogger.verbose(TAG, context.getString(R.string.register_scr));
      // Not exported: only the system and this app reach it (the USB broadcasts come from the
      // system, the permission answer through this app's own pending intent).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        context.registerReceiver(receiver, intentFilter);
      }
      registered = true;
      SeekLogger.verbose(TAG, context.getString(R.string.registered_scr));
    }
  }

  private void unregisterReceiver() {
    // Unregistering a receiver that was never registered throws IllegalArgumentException, which is
    // logged and ignored.
    try {
      context.unregisterReceiver(receiver);
      registered = false;
    } catch (IllegalArgumentException e) { e.printStackTrace(); }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  private void onDestroy() {
    // app is being destroyed, so free up camera resources and unregister the receiver
    if (receiver != null) { receiver.releaseCamera(); }
    unregisterReceiver();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  private void onResume() {
    // app is active, so start searching for devices
    findDevices();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  private void onStart() {
    registerReceiver();
  }

  /**
   * Queries the UsbManager for the quantity of Seek USB devices currently connected.
   * This query will not disturb an active USB connection.
   * @return the number of connected Seek USB devices.
   */
  public int getUSBDeviceCount() {
    return receiver.countUsbDevices();
  }

}
