/*
 * Shows a map of tracked devices and sends them commands through a bound messenger service. The
 * device list comes from the "info" preferences' "devices" set, and the chosen device is kept
 * under "current_device" in the default preferences. UIHandler receives location updates from the
 * service, caches them in mLocations and draws the one that matches the selected radio button. The
 * buttons act on the selected device: show its location, draw a geofence through a transparent
 * touch overlay, toggle a footprint polyline, restart it or call it. Every coordinate is converted
 * from GPS to Baidu coordinates before it is drawn.
 */
package com.bribenor.kindergarten.activity;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ZoomControls;

import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.utils.LocationData;
import com.bribenor.kindergarten.utils.SyncInfo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationActivity extends Fragment {
    private final static String TAG = "LocationActivity";

    /**
     * Intent extra keys read by processAlarmIntent from the hosting activity's intent.
     */
    public static final String KEY_DEVICEID= "deviceid";
    public static final String KEY_LATITUDE= "latitude";
    public static final String KEY_LONGITUDE= "longitude";

    private MapView mMapView;
    private View mTouchView;

    private Messenger mXMPPService;
    private SharedPreferences mPreferences;
    private SharedPreferences mLocalPreferences;
    private SharedPreferences mLocationPreferences;

    /**
     * Latest location per device id, filled by UIHandler; a newer update for the same id replaces
     * the older one.
     */
    private Map<String, LocationData> mLocations = new HashMap<>();
    private ImageButton mLocationButton;
    private ImageButton mFenceButton;
    private ImageButton mFootPrintButton;
    private ImageButton mMessageButton;
    private ImageButton mCallButton;

    private RadioGroup mDeviceGroup;

    /**
     * Given to the service as replyTo on connect, so the service can post LocationData updates to
     * UIHandler on this thread.
     */
    private Messenger mCallbackMessenger = new Messenger(new UIHandler());

    /**
     * One circle shared by the fence button, which redraws a saved fence, and OnTouchListener,
     * which sets its center and radius while the user drags.
     */
    private CircleOptions mCircleOption = new CircleOptions();
    /**
     * Device the fence is being drawn for; the fence button sets it and OnTouchListener reads it
     * on ACTION_UP.
     */
    private String mDeviceId;

    /**
     * Footprint toggle: true while a footprint request has been made, so the next press clears the
     * map instead.
     */
    private boolean canShowFootprint = false;

    /**
     * Shows a location passed in the hosting activity's intent. The location is drawn only when
     * the device id extra is present; missing coordinates fall back to -1, and that value is still
     * drawn.
     */
    private void processAlarmIntent() {
        Intent intent = this.getActivity().getIntent();
        String imei = intent.getStringExtra(KEY_DEVICEID);
        double latitude = intent.getDoubleExtra(KEY_LATITUDE, -1);
        double longitude = intent.getDoubleExtra(KEY_LONGITUDE, -1);

        if (imei != null) {
            LocationData location = new LocationData(imei);
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            showLocation(location);
        }
    }

    /**
     * Messages the bound service; with no binding the call is logged and dropped, and a
     * RemoteException is logged rather than thrown.
     */
    private void sendCommand(String imei, String type, String value) {
        if (mXMPPService == null) {
            Log.e(TAG, "mXMPPService == null");
            return;
        }

        Message msg = new Message();
        try {
            mXMPPService.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "register location", e);
        }
    }

    private void switchDeviceLocation(String deviceid, boolean on) {
        sendCommand(deviceid, "S7", on ? "1" : "0");
    }

    /**
     * For on, the value is "1:lat:lon:radius", for example center (31.2, 121.5) with radius 300
     * gives "1:31.2:121.5:300"; for off it is "0". The new fence is also stored in the device's
     * SyncInfo, but only when an entry for that device already exists.
     */
    private void switchDeviceFence(String deviceid, boolean on, LatLng center, int radius) {
        StringBuffer value;
        if (on) {
            value = new StringBuffer("1:");
            value.append(center.latitude).append(":");
            value.append(center.longitude).append(":");
            value.append(radius);

            String info = mPreferences.getString(deviceid, null);
            if (info != null) {
                SyncInfo syncInfo = new SyncInfo(info);
                syncInfo.setFenceLatitude(center.latitude);
                syncInfo.setFenceLongitude(center.longitude);
                syncInfo.setFenceRadius(radius);

                // commit() writes synchronously, so the fence button reads the new fence straight
                // away.
                mPreferences.edit().putString(deviceid, syncInfo.toString()).commit();
            }
        } else {
            value = new StringBuffer("0");
        }

        sendCommand(deviceid, "S8", value.toString());
    }

    private void restartDevice(String deviceid) {
        sendCommand(deviceid, "S5", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Baidu SDK must be initialised before the layout that contains the MapView is
        // inflated.
        SDKInitializer.initialize(getActivity().getApplicationContext());

        View root = inflater.inflate(R.layout.activity_location, container, false);

        mPreferences = getActivity().getSharedPreferences("info", Context.MODE_PRIVATE);
        mLocationPreferences = getActivity().getSharedPreferences("location", Context.MODE_PRIVATE);
        mLocalPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setProdName(getString(R.string.app_name));

        mLocationButton = (ImageButton)root.findViewById(R.id.location);
        mFenceButton = (ImageButton)root.findViewById(R.id.geofence);
        mFootPrintButton = (ImageButton)root.findViewById(R.id.footprint);
        mMessageButton = (ImageButton)root.findViewById(R.id.messages);
        mCallButton = (ImageButton)root.findViewById(R.id.call);

        OnClickListener listener = new OnClickListener();
        mLocationButton.setOnClickListener(listener);
        mFenceButton.setOnClickListener(listener);
        mFootPrintButton.setOnClickListener(listener);
        mMessageButton.setOnClickListener(listener);
        mCallButton.setOnClickListener(listener);

        mTouchView = root.findViewById(R.id.touchview);
        mMapView = (MapView)root.findViewById(R.id.bmapView);
        mMapView.getMap().setMyLocationEnabled(true);
        mMapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mMapView.getMap().getUiSettings().setCompassEnabled(false);

        mTouchView.setOnTouchListener(new OnTouchListener());

        mDeviceGroup = (RadioGroup)root.findViewById(R.id.devices);
        // The listener is attached before the buttons are added, so the setChecked(true) call in
        // the loop below fires it and shows the saved location of the remembered device at
        // startup.
        mDeviceGroup.setOnCheckedChangeListener(new OnCheckedChangeListener());

        mDeviceGroup.getChildCount();

        String selectDevice = mLocalPreferences.getString("current_device", null);
        Log.e(TAG, "selectDevice: " + selectDevice);
        Set<String> devices = mPreferences.getStringSet("devices", null);
        // With no stored device set, the group stays empty, and every button press then logs "no
        // device selected" and returns.
        if (devices != null) {
            for (String device : devices) {
                RadioButton button = new RadioButton(this.getActivity());
                button.setText(device);
                mDeviceGroup.addView(button);

                if (device.equals(selectDevice)) {
                    button.setChecked(true);
                }
            }
        }

        // Hide the map's built-in logo and zoom controls
        int childcount = mMapView.getChildCount();
        // Only direct children of the MapView are checked; nested views are left as they are.
        for (int i = 0; i < childcount; ++i) {
            View child = mMapView.getChildAt(i);

            if (child instanceof ImageView || child instanceof ZoomControls) {
                Log.d(TAG, "child: " + child.getClass().getSimpleName());
                child.setVisibility(View.GONE);
            }
        }

        // Runs last so that the map and the preferences exist before an intent-supplied location
        // is drawn.
        processAlarmIntent();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The map is destroyed first; the service is then messaged and unbound.
        mMapView.onDestroy();

        if (mXMPPService != null) {
            Message msg = new Message();
            try {
                mXMPPService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "register location", e);
            }
        }
        // unbindService throws IllegalArgumentException if this connection is not bound, so the
        // exception is caught and logged.
        try {
            getActivity().unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unbind service", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // MapView must get the fragment's pause and resume calls to stop and restart its
        // rendering.
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();
    }

    /**
     * mXMPPService is set only here; until this runs, sendCommand and sendToXMPPService log and
     * drop their messages.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXMPPService = new Messenger(service);

            Message msg = new Message();
            // Registers mCallbackMessenger as the reply target, which is how location updates
            // reach UIHandler.
            msg.replyTo = mCallbackMessenger;
            try {
                mXMPPService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "register location", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mXMPPService = null;
        }
    };

    /**
     * Moves the map's own-location marker to the device, with accuracy taken from the location's
     * radius and direction fixed at 0, and draws it with the locator drawable in COMPASS mode.
     */
    private void showLocation(LocationData location) {
        Log.e(TAG, "showLocation: " + location.getLatitude() + "," + location.getLongitude());

        LatLng baiduCoor = gpsToBaidu(location.getLatitude(), location.getLongitude());
        Log.e(TAG, "baiduLocation: " + baiduCoor.latitude + "," + baiduCoor .longitude);

        mMapView.getMap().setMyLocationData(new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(0f)
                .latitude(baiduCoor.latitude)
                .longitude(baiduCoor.longitude).build());

        BitmapDescriptor locationDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.locator);
        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.COMPASS,
                true, locationDescriptor);
        mMapView.getMap().setMyLocationConfigeration(config);
    }

    /**
     * Converts GPS coordinates into the coordinate system the Baidu map draws in; every point
     * shown on the map goes through this method.
     */
    private LatLng gpsToBaidu(double latitude, double longitude) {
        LatLng gpsLocation = new LatLng(latitude, longitude);

        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(gpsLocation);
        return converter.convert();
    }

    /**
     * Runs on the thread that created it and expects msg.obj to be a LocationData. Each update is
     * cached even when another device is selected, so the location button can show it later.
     */
    class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LocationData location = (LocationData)msg.obj;

            String deviceid = location.getDeviceId();

            Log.d(TAG, "deviceid: " + deviceid);
            mLocations.put(deviceid, location);

            RadioButton button = (RadioButton)mDeviceGroup.findViewById(mDeviceGroup.getCheckedRadioButtonId());
            // Only the selected device's update moves the map; other updates are just stored in
            // mLocations.
            if (button != null && button.getText().equals(deviceid)) {
                showLocation(location);
            }

            if (button != null) {
                Log.d(TAG, "button: " + button.getText());
            } else {
                Log.d(TAG, "button == null");
            }
        }
    }

    /**
     * Every button acts on the device whose radio button is checked, and that device's id is the
     * button's text.
     */
    class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = mDeviceGroup.getCheckedRadioButtonId();
            if (id == -1) {
                Log.e(TAG, "no device selected");
                return;
            }

            RadioButton selectButton = (RadioButton)mDeviceGroup.findViewById(id);
            final String imei = selectButton.getText().toString();

            if (v == mCallButton) {
                String info = mPreferences.getString(imei, null);
                SyncInfo syncInfo = new SyncInfo(info);
                if (syncInfo != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + syncInfo.getPhoneNum()));
                    startActivity(intent);
                } else {
                    Log.e(TAG, "callNum == null");
                }
            } else if (v == mLocationButton) {
                // Turns on device reporting with S7 "1", then sends the id to the service so it
                // can subscribe, then shows any cached location right away without waiting for a
                // fresh update.
                switchDeviceLocation(imei, true);

                Message msg = new Message();
                msg.obj = imei;

                sendToXMPPService(msg, "send subscribe msg");

                LocationData location = mLocations.get(imei);
                if (location != null) {
                    showLocation(location);
                } else {
                    Log.e(TAG, "location == null");
                }
            } else if (v == mFenceButton) {
                // Showing the touch overlay catches the next drag for OnTouchListener, so the drag
                // draws a new fence instead of panning the map.
                mTouchView.setVisibility(View.VISIBLE);

                String info = mPreferences.getString(imei, null);
                if (info != null) {
                    SyncInfo syncInfo = new SyncInfo(info);
                    // A saved fence is redrawn only when its radius is positive; clear() removes
                    // every other overlay first.
                    if (syncInfo.getFenceRadius() > 0) {
                        LatLng center = new LatLng(syncInfo.getFenceLatitude(), syncInfo.getFenceLongitude());

                        mCircleOption.fillColor(Color.argb(100, 150, 150, 150));

                        mCircleOption.center(center);
                        mCircleOption.radius((int) syncInfo.getFenceRadius());

                        mMapView.getMap().clear();

                        // The label shows the radius with exactly two decimals, for example 250
                        // becomes "250.00"; the number format follows the device locale, so
                        // grouping and decimal signs can differ.
                        NumberFormat format = NumberFormat.getInstance();
                        format.setMinimumFractionDigits(2);
                        format.setMaximumFractionDigits(2);

                        OverlayOptions option = new TextOptions().
                                bgColor(0xAAFFFF00).
                                fontSize(24).
                                fontColor(0xFFFF00FF).
                                text(format.format(syncInfo.getFenceRadius())).
                                position(center);
                        mMapView.getMap().addOverlay(option);
                        mMapView.getMap().addOverlay(mCircleOption);
                    }
                }

                mDeviceId = imei;
            } else if (v == mMessageButton) {
                // The messages button sends the S5 restart command with an empty value.
                restartDevice(imei);
            } else if (v == mFootPrintButton) {
                // The second press clears the whole map, which also removes any fence overlay.
                if (canShowFootprint) {
                    canShowFootprint = false;
                    mMapView.getMap().clear();

                } else {
                    canShowFootprint = true;

                    Message msg = new Message();
                    msg.obj = imei;
                    // The reply comes back on the main looper with msg.obj holding a List of
                    // LocationData for the device, presumably ordered oldest first, since the
                    // first and last points get markers.
                    msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            List<LocationData> locationDatas = (List<LocationData>) msg.obj;
                            List<LatLng> points = new ArrayList<LatLng>();
                            for (LocationData location : locationDatas) {
                                Log.d(TAG, "location: " + location.getDate() + location.getLatitude() + location.getLongitude());
                                LatLng point = gpsToBaidu(location.getLatitude(), location.getLongitude());
                                points.add(point);
                            }

                            // An empty list draws nothing and leaves the map as it is.
                            if (points.isEmpty()) {
                                Log.e(TAG, "empty footprint");
                                return;
                            }

                            OverlayOptions option = new PolylineOptions().points(points).width(15).color(0xAAFFFF00);

                            mMapView.getMap().addOverlay(option);

                            // The start and end of the track each get a footprint_icon marker;
                            // with one point, both markers sit on the same spot.
                            LatLng head = points.get(0);
                            LatLng end = points.get(points.size() - 1);
                            BitmapDescriptor locationDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.footprint_icon);

                            OverlayOptions startFootprintOption = new MarkerOptions().position(head).icon(locationDescriptor);
                            mMapView.getMap().addOverlay(startFootprintOption);

                            BitmapDescriptor locationDescriptor2 = BitmapDescriptorFactory.fromResource(R.drawable.footprint_icon);

                            OverlayOptions endFootprintOption = new MarkerOptions().position(end).icon(locationDescriptor2);
                            mMapView.getMap().addOverlay(endFootprintOption);
                        }
                    });

                    sendToXMPPService(msg, "sendMessenger");
                }
            }
        }
    }

    /**
     * Saves the new choice as "current_device" and, if the "location" preferences hold a stored
     * location string for that device, draws it.
     */
    class OnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton button = (RadioButton) group.findViewById(checkedId);
            mLocalPreferences.edit().putString("current_device",
                    button.getText().toString()).commit();

            String locationData = mLocationPreferences.getString(button.getText().toString(), null);

            Log.d(TAG, "locationData:" + locationData);

            if (locationData != null) {
                showLocation(new LocationData(button.getText().toString(), locationData));
            }
        }
    }

    // Lets the user draw a geofence circle: press sets the center, drag sets the radius, release sends it
    class OnTouchListener implements View.OnTouchListener {
        /**
         * Fence center in map coordinates, set on ACTION_DOWN and reset to null after ACTION_UP.
         */
        private LatLng mCenter = null;
        /**
         * Radius in whole metres from the latest move; DistanceUtil returns a double that is
         * truncated here, so 123.9 m becomes 123.
         */
        private int mDist = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            Log.d(TAG, "onTouch: " + action);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mCenter = mMapView.getMap().getProjection().fromScreenLocation(
                            new Point((int)event.getX(), (int)event.getY()));

                    Log.d(TAG, "projection: " + mCenter.latitude + "," + mCenter.longitude);

                    mCircleOption.fillColor(Color.argb(100, 150, 150, 150));
                    mCircleOption.center(mCenter);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move with no preceding press returns false, so that event is not consumed.
                    if (mCenter == null) {
                        return false;
                    }

                    Log.d(TAG, "move: " + event.getX() + "," + event.getY());
                    LatLng circelPoint = mMapView.getMap().getProjection().fromScreenLocation(
                            new Point((int)event.getX(), (int)event.getY()));

                    Log.d(TAG, "projection: " + circelPoint.latitude + "," + circelPoint.longitude);

                    double dist = DistanceUtil.getDistance(circelPoint, mCenter);
                    Log.d(TAG, "dist: " + dist);
                    mDist = (int)dist;

                    mCircleOption.radius(mDist);

                    // Each move clears the map and redraws the label and the circle, so only the
                    // current radius stays visible.
                    mMapView.getMap().clear();

                    NumberFormat format = NumberFormat.getInstance();
                    format.setMinimumFractionDigits(2);
                    format.setMaximumFractionDigits(2);

                    OverlayOptions option = new TextOptions().
                            bgColor(0xAAFFFF00).
                            fontSize(24).
                            fontColor(0xFFFF00FF).
                            text(format.format(mDist)).
                            position(mCenter);
                    mMapView.getMap().addOverlay(option);
                    mMapView.getMap().addOverlay(mCircleOption);
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the overlay is hidden again and the fence is sent with the last
                    // center and radius; a press without a drag sends the radius left over from
                    // the previous gesture.
                    mMapView.getMap().hideInfoWindow();

                    mTouchView.setVisibility(View.GONE);
                    switchDeviceFence(mDeviceId, true, mCenter, mDist);
                    mCenter = null;
                    break;
            }
            // Returning true consumes each handled event so the map beneath does not pan while the
            // fence is drawn.
            return true;
        }
    }

    /** Hands the message to the bound XMPP service; without one it is only logged. */
    private void sendToXMPPService(Message msg, String what) {
        // The what text is used only as the log message when the send throws.
        if (mXMPPService != null) {
            try {
                mXMPPService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, what, e);
            }
        } else {
            Log.e(TAG, "mXMPPService == null");
        }
    }
}
