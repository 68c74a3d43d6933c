package com.elbenex.seekware;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import java.util.Map;
import java.util.Objects;

/**
 * Opens at most one camera at a time; all state changes are synchronized so broadcasts and
 * lifecycle calls do not create two cameras.
 */
class SeekCameraReceiver extends BroadcastReceiver {

  protected Handler handler;
  Context context;
  SeekCamera.StateCallback stateCallback;
  private static final String TAG = SeekCameraReceiver.class.getSimpleName();

  PendingIntent permissionIntent;
  UsbManager usbManager;

  SeekCamera camera;

  SeekCameraReceiver(SeekCameraManager manager, Context context, Handler handler, SeekCamera.StateCallback stateCallback) {
    this.stateCallback = stateCallback;
    this.context = context;
    this.handler = handler;

    // Request code 4096 and FLAG_UPDATE_CURRENT reuse a single pending intent across permission
    // requests. The system fills in the device and the grant, so from Android 12 it must be
    // declared mutable, and a mutable one must name its package.
    permissionIntent = PendingIntent.getBroadcast(
      context,
      4096,
      new Intent("com.elbenex.seekdemo.USB_PERMISSION").setPackage(context.getPackageName()),
      PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

  }

  /**
   * A started camera is stopped before it is closed; the field is cleared so a later attach or
   * permission broadcast can open a new one.
   */
  synchronized void releaseCamera() {
    if (camera != null) {
      if (camera.getCurrentState() == SeekCamera.State.STARTED ) {
        camera.stop();
      }
      camera.close();
      camera = null;
    }
  }

  /**
   * Requests permission for the first matching device only, and only while no camera is open; the
   * grant arrives later as the USB_PERMISSION broadcast.
   */
  synchronized void requestPermissions(PendingIntent permissionIntent, UsbManager usbManager) {
    // loop through devices until a Seek USB device is found or the end of the list is reached
    for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
      // VENDOR_ID_SEEK is the vendor id this receiver treats as a Seek device.
      if (entry.getValue().getVendorId() == SeekUSB.VENDOR_ID_SEEK && camera == null) {
        SeekLogger.debug(TAG, context.getString(R.string.seek_usb_device_found));
        // if found - ask for permission and break loop
        usbManager.requestPermission(entry.getValue(), permissionIntent);
        break;
      }
    }
  }

  /**
   * Reads the device list only and opens nothing, so an active connection is left untouched;
   * returns 0 when no manager is available.
   */
  int countUsbDevices() {
    int deviceCount = 0;
    if (usbManager != null && usbManager.getDeviceList() != null) {
      for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
        if (entry.getValue().getVendorId() == SeekUSB.VENDOR_ID_SEEK) {
          SeekLogger.debug(TAG, context.getString(R.string.seek_usb_device_found));
          deviceCount++;
        }
      }
    }
    return deviceCount;
  }

  /** Initializes and opens the SPI camera if no camera exists yet. */
  protected synchronized void initializeSeekSPICamera() {
    if (camera != null) { return; }
    camera = new SeekCamera(context, handler);
    camera.addStateCallback(stateCallback);
    camera.open();
  }

  /** Initializes the USB camera connection if USB permission has been granted for the device. */
  protected synchronized void initializeSeekUSBCamera(UsbDevice device) {
    // Without permission nothing happens here; the camera opens once the permission broadcast
    // arrives.
    if (camera != null) { return; }
    if (usbManager.hasPermission(device)) {
      camera = new SeekCamera(context, usbManager, device, handler);
      camera.addStateCallback(stateCallback);
      camera.open();
    }
  }

  @Override
  public synchronized void onReceive(Context context, Intent intent) {
    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    // A broadcast without an action throws NullPointerException here.
    switch (Objects.requireNonNull(intent.getAction())) {
      case UsbManager.ACTION_USB_DEVICE_ATTACHED:
        // received an intent for a seek USB device attach - open a connection if permissions allow
        SeekLogger.debug(TAG, context.getString(R.string.usb_device_attached));
        // The attach broadcast carries no permission: the camera opens if permission is held,
        // else permission is requested and the grant arrives as the permission broadcast.
        if (device != null && device.getVendorId() == SeekUSB.VENDOR_ID_SEEK) {
          initializeSeekUSBCamera(device);
          requestPermissions(permissionIntent, usbManager);
        }
        break;

      case UsbManager.ACTION_USB_DEVICE_DETACHED:
        // close this camera
        SeekLogger.debug(TAG, context.getString(R.string.usb_device_detached));
        if (device != null && device.getVendorId() == SeekUSB.VENDOR_ID_SEEK) {
          releaseCamera();
        }
        break;

      case "com.elbenex.seekdemo.USB_PERMISSION":
        // receiving permission to initiate camera sequence
        SeekLogger.debug(TAG, context.getString(R.string.usb_permission_action));
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
          if (device != null && device.getVendorId() == SeekUSB.VENDOR_ID_SEEK) {
            initializeSeekUSBCamera(device);
          }
        }
        break;

      case "com.elbenex.seekdemo.CHECK_FOR_DEVICES":
        // check for devices, then request permissions if one is discovered
        SeekLogger.debug(TAG, context.getString(R.string.finding_usb_devices));
        requestPermissions(permissionIntent, usbManager);
        break;

      default:
        SeekLogger.error(TAG, context.getString(R.string.unknown_action));
        break;

    }

  }
}
