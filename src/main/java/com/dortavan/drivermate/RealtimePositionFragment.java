/*
 * Draws a marker over a face position and sets a background image, with both position and image
 * path taken from shared preferences. When y2 changes, onSharedPreferenceChanged averages the
 * stored x1, y1, x2, y2 with recent positions in a LimitQueue, scales them to the measured frame
 * width and places realtimeImageView through its margins. A change to realtimefacepath loads that
 * file as the frame background. A checkbox sends $setfren commands through DrivermateService;
 * onPause switches this off and onResume switches it back on while the box is checked. On connect,
 * the service is given this fragment.
 */
package com.dortavan.drivermate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dortavan.drivermate.base.AdvancedUIUpdate;
import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.ble.DrivermateService;
import com.dortavan.drivermate.model.LimitQueue;
import com.dortavan.drivermate.model.Position;

import java.io.File;

public class RealtimePositionFragment extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds this fragment so the anonymous ServiceConnection can pass it to the service; set in
     * onCreateView.
     */
    RealtimePositionFragment realtimePositionFragment;

    View view;
    CheckBox realtimeposition;
    AdvancedUIUpdate uiupdate;
    private static DrivermateService drivermateService;

    ImageView realtimeImageView;
    FrameLayout frame;

    final int limit = 3;
    /**
     * Positions are averaged over this queue's contents; the queue is built with a limit of 3.
     */
    LimitQueue<Position> queue = new LimitQueue<>(limit);

    /**
     * Besides handing over the activity, a connect re-enables the realtime checkbox if the service
     * reports connected and registers this fragment with the service. A disconnect clears both
     * references.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (className.getClassName().equals(DrivermateService.class.getName())) {
                drivermateService = ((DrivermateService.LocalBinder) service).getService();

                drivermateService.setMainActivity((MainActivity) getActivity());
                //恢复更新
                if (drivermateService.connected && realtimeposition != null)
                    realtimeposition.setEnabled(true);

                if (realtimePositionFragment != null)
                    drivermateService.setRealtimePositionFragment(realtimePositionFragment);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals(DrivermateService.class.getName())) {
                drivermateService.setMainActivity(null);
                drivermateService.setRealtimePositionFragment(null);
            }
        }
    };
    /**
     * Measured frame size, 0 until the first layout pass; only frameWidth is used for scaling.
     */
    int frameWidth;
    int frameHeight;


    int xx1 = 20, yy1 = 20, xx2 = 90, yy2 = 90;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_realtime_position, container, false);
        realtimePositionFragment = this;
        realtimeposition = view.findViewById(R.id.realtimeposition);
        realtimeposition.setOnClickListener(this);
        // The static field may still hold a service from an earlier instance. If it is null, the
        // checkbox keeps its layout state until onServiceConnected runs.
        if (drivermateService != null && !drivermateService.connected) {
            realtimeposition.setEnabled(false);
        }

        realtimeImageView = view.findViewById(R.id.position_show);

        view.findViewById(R.id.getpic).setOnClickListener(this);
        // The capture button is shown only when SHOWIMAGECAPTER is stored as true; otherwise it
        // keeps its layout visibility.
        if (BaseApplication.getSharePreferenceUtil().getBoolean("SHOWIMAGECAPTER"))
            view.findViewById(R.id.getpic).setVisibility(View.VISIBLE);

        initDriverMateService();

        frame = view.findViewById(R.id.position_show_fragment);

        // the frame size is only known after layout
        ViewTreeObserver vto = frame.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the size is read once. Below API 16 the
                // older removal method is used, because removeOnGlobalLayoutListener does not
                // exist there.
                if (Build.VERSION.SDK_INT < 16) {
                    frame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    frame.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                }
                frameWidth = frame.getMeasuredWidth();
                frameHeight = frame.getMeasuredHeight();
            }
        });


        return view;
    }

    private void sendCmdStr(String cmdStr) {
        //向服务发送消息
        Intent it = new Intent(getActivity(), DrivermateService.class);

        Bundle bundle = new Bundle();

        bundle.putInt("CMDINT", MConfig.CMDINT_SEND_CMDSTR);
        bundle.putString("cmdStr", cmdStr);

        it.putExtras(bundle);
        getActivity().startService(it);
    }


    @Override
    public void onClick(View v) {
        SharedPreferences sharedPreferences = BaseApplication.getSharePreferenceUtil().getSharedPreferences();//获取SharedPreferences对象
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);


        switch (v.getId()) {
            // The checkbox has already toggled, so checked sends $setfren:1# and unchecked sends
            // $setfren:0#.
            case R.id.realtimeposition:
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    sendCmdStr("$setfren:1#");

                } else {
                    sendCmdStr("$setfren:0#");


                }
                break;

            case R.id.getpic:
                sendCmdStr("$catchshow#");
                break;
        }

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    }


    private void initDriverMateService() {
        Intent intent = new Intent(getActivity(), DrivermateService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent, mServiceConnection,
                0);
    }


    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = BaseApplication.getSharePreferenceUtil().getSharedPreferences();//获取SharedPreferences对象
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Realtime frames stopped by onPause start again while the switch is on.
        if (realtimeposition.isChecked())
            sendCmdStr("$setfren:1#");
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseApplication.getSharePreferenceUtil().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        //退出时退出实时摄像
        sendCmdStr("$setfren:0#");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding calls no onServiceDisconnected, so the service lets go of this fragment here.
        if (drivermateService != null)
            drivermateService.setRealtimePositionFragment(null);
        getActivity().unbindService(mServiceConnection);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a y2 change triggers a redraw, and x1, y1 and x2 are read as stored at that moment,
        // so they must be written before y2 for a consistent box.
        if (key != null && key.equals("y2")) {


            int realtimefaceposition = sharedPreferences.getInt("realtimefaceposition", 0);
            if (realtimefaceposition == 0) {
                realtimeImageView.setVisibility(View.INVISIBLE);
                // A face found again is not averaged with the positions from before it was lost.
                queue.getQueue().clear();
            } else {

                int x1 = sharedPreferences.getInt("x1", 0);
                int y1 = sharedPreferences.getInt("y1", 0);
                int x2 = sharedPreferences.getInt("x2", 0);
                int y2 = sharedPreferences.getInt("y2", 0);

                // average over the last positions
                int x1temp=0;
                int y1temp=0;
                int x2temp=0;
                int y2temp=0;
                Position p1 = new Position(x1, y1, x2, y2);
                queue.offer(p1);
                // Integer division truncates the averages: x1 values 100, 101 and 103 sum to 304,
                // giving 101.
                for(Position p:queue.getQueue())
                {
                    x1temp+=p.x1;
                    y1temp+=p.y1;
                    x2temp+=p.x2;
                    y2temp+=p.y2;
                }
                x1=x1temp/queue.size();
                y1=y1temp/queue.size();
                x2=x2temp/queue.size();
                y2=y2temp/queue.size();

                // Both axes scale by frameWidth/640; with frameWidth 1080, x1 320 becomes 540.
                // Before the first layout frameWidth is 0, so every value becomes 0 and the size
                // check below skips the update.
                x1 = frameWidth * x1 / 640;
                y1 = frameWidth * y1 / 640;
                x2 = frameWidth * x2 / 640;
                y2 = frameWidth * y2 / 640;

                int width = x2 - x1;
                int height = y2 - y1;


                int xcorrect = -8;
                int ycorrect = 6;

                // For example, width 341 becomes 500 and height 745 becomes 1038.
                width = width * 1000 / 682;
                height = height * 1038 / 745;

                int realwidth = width;
                int realheight = height;


                // The weights 841 and 159 differ by 682, so when x1 equals x2, realx is x1 minus
                // 8. With x1 200 and x2 500: 168200 - 79500 = 88700, divided by 682 gives 130,
                // then 122 after the correction.
                int realx = x1 * 841 - x2 * 159;
                realx = realx / 682;

                realx += xcorrect;

                // The marker's bottom sits at y2 plus 6, and its top is one scaled height above
                // that.
                int realy = y2 - height + ycorrect;


                // A non-positive size leaves the marker with its previous layout and visibility.
                if (realwidth > 0 && realheight > 0) {
                    realtimeImageView.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(realwidth, realheight);


                    // Gravity 0 places the child at the frame's top-left, so the margins act as
                    // offsets from that corner.
                    layoutParams.gravity = 0;
                    layoutParams.leftMargin = realx;
                    layoutParams.topMargin = realy;

                    realtimeImageView.setLayoutParams(layoutParams);
                }


            }


        } else if (key != null && key.equals("realtimefacepath")) {
            // An absent or empty path is skipped. A file that cannot be decoded gives a null
            // drawable, which clears the background.
            String imagePath = sharedPreferences.getString("realtimefacepath", "");
            if (imagePath != null && !imagePath.equals("")) {
                File file = new File(imagePath);
                Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                frame.setBackground(drawable);

            }


        }


    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest whole number: at
     * density 1.5, 11 dp gives 16.5 + 0.5 = 17 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 17 px at density 1.5 gives 11.33 + 0.5, cast to 11
     * dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
