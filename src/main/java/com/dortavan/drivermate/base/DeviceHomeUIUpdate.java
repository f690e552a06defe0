/*
 * Receives status broadcasts and switches the device home screen between disconnected, connected
 * and connect-failed layouts. It also sets the band indicator to online, error or offline. Each
 * device-state method replaces the search button's click listener, so the same button starts
 * either a connection or a disconnection depending on the last status received. Requests reach the
 * service only by starting it with an intent whose CMDINT extra is 1 to connect or 2 to
 * disconnect. Widgets are fetched from the fragment in the constructor, so its views must exist
 * before this receiver is created.
 */
package com.dortavan.drivermate.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavan.drivermate.DeviceHomeFragment;
import com.dortavan.drivermate.R;
import com.dortavan.drivermate.ble.DrivermateService;
import com.dortavan.drivermate.utils.Constant;

public class DeviceHomeUIUpdate extends BroadcastReceiver {
    Intent drivermateServiceIntent;

    private DrivermateService drivermateService;

    /**
     * Only the connected case updates this. Failure and disconnect broadcasts leave the previous
     * value.
     */
    int status = Constant.disconnectedstatus;

    DeviceHomeFragment deviceHomeFragment;

    private Button searchBtn;
    private ImageView statusimage;
    private ImageView bandstatusimage;
    private TextView statustext;
    private Button msg_text;

    DeviceHomeUIUpdate uiupdate;

    public DeviceHomeUIUpdate(DeviceHomeFragment dFragment){
        deviceHomeFragment = dFragment;
        searchBtn = dFragment.getSearchBtn();
        statusimage = dFragment.getStatusimage();
        statustext = dFragment.getStatustext();
        msg_text = dFragment.getMsgText();
        bandstatusimage = dFragment.bandstatusimage;


        uiupdate = this;
    }


    public void setDrivermateServiceIntent(Intent i){
        this.drivermateServiceIntent = i;

    }

    public void setDrivermateService(DrivermateService s){
        this.drivermateService = s;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 means the extra is absent. It, and any status not listed, falls to the default case
        // and leaves the screen as it is.
        int tempStatus = intent.getIntExtra("status", -1);
        switch(tempStatus){
            //device connected
            case Constant.connectedstatus:
                status = tempStatus;
                atConnectedStatus();
                break;
            //device failure to connect
            case Constant.connectfailurestatus:
                atFailureConnectStatus();
                break;
            //device disconnected
            case Constant.disconnectedstatus:
                atDisconnectedStatus();
                break;
            //band online
            case Constant.bandconnectedstatus:
                // Band statuses only swap the band indicator image and leave the button, text and
                // listener unchanged.
                bandstatusimage.setImageResource(R.drawable.online);
                break;
            //band error
            case Constant.bandconnectfailurestatus:
                bandstatusimage.setImageResource(R.drawable.errordot);
                break;
            //band offline
            case Constant.banddisconnectedstatus:
                bandstatusimage.setImageResource(R.drawable.offline);
                break;

            default:;
        }

    }



    /**
     * Converts milliseconds to m:ss, dropping leftover milliseconds and padding seconds below 10
     * with a zero. For example, 125999 gives 125 seconds, 2 minutes and 5 seconds, so "2:05".
     * Minutes are not capped: 3723000 gives "62:03".
     */
    public String fromMsToMinute(int ms) {
        int second = ms / 1000;
        int mins = second /60;
        int seconds = second % 60;

        String minuteSecond = mins + ":" + (seconds > 9 ? seconds : "0" + seconds);
        return minuteSecond;
    }




    void atDisconnectedStatus(){
        // A click disables the button, and it stays disabled until a later status broadcast
        // enables it here again.
        searchBtn.setEnabled(true);
        statusimage.setBackgroundResource(R.drawable.product);
        statustext.setText(R.string.pleasesearchdevice);
        searchBtn.setText(R.string.searchdevice);
        msg_text.setVisibility(Button.INVISIBLE);

        // Setting a new listener replaces the previous one, so in this state a click always sends
        // a connect request.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statustext.setText(R.string.searching);
                searchBtn.setEnabled(false);
                connectBlueToothService();
            }
        });

    }

    void atConnectedStatus(){
        searchBtn.setEnabled(true);
        statusimage.setBackgroundResource(R.drawable.product);
        statustext.setText(R.string.deviceconnected);
        searchBtn.setText(R.string.disconnectdevice);
        // The message button is visible only in the connected state.
        msg_text.setVisibility(Button.VISIBLE);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While disabled, a second click cannot send another disconnect until the next
                // status broadcast enables the button.
                searchBtn.setEnabled(false);
                disconnectBlueToothService();
            }
        });



    }

    void atFailureConnectStatus(){
        searchBtn.setEnabled(true);
        // Unlike the disconnected state, the failure message goes on the button while the status
        // text shows the search label. The click still sends the same connect request.
        searchBtn.setText(R.string.failedtoconnectdevice);
        statusimage.setBackgroundResource(R.drawable.product);
        statustext.setText(R.string.searchdevice);
        msg_text.setVisibility(Button.INVISIBLE);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statustext.setText(R.string.searching);
                searchBtn.setEnabled(false);
                connectBlueToothService();
            }
        });

    }



    private void connectBlueToothService() {
        // The command travels by startService with CMDINT 1, and nothing here waits for a result.
        // The screen changes again only when onReceive gets the next status.
        Intent intent = new Intent(deviceHomeFragment.getActivity(), DrivermateService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CMDINT", 1);
        intent.putExtras(bundle);
        deviceHomeFragment.getActivity().startService(intent);
    }


    private void disconnectBlueToothService() {
        Intent intent = new Intent(deviceHomeFragment.getActivity(), DrivermateService.class);
        Bundle bundle = new Bundle();
        // The same start path as connecting, but CMDINT 2 asks the service to disconnect.
        bundle.putInt("CMDINT", 2);
        intent.putExtras(bundle);
        deviceHomeFragment.getActivity().startService(intent);
    }


}
