/*
 * Shows one row per device name, taken from a list the caller owns, and marks with an icon the row
 * that the ListView reports as checked. setList must run before the adapter is attached, since
 * every count and row lookup reads the list directly. Because the list is held by reference, names
 * added later appear after notifyDataSetChanged.
 */
package com.dortavan.drivermate.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavan.drivermate.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<String> deviceNameList;
    private Context context;

    public DeviceListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setList(List<String> deviceNameList) {
        this.deviceNameList = deviceNameList;
    }

    @Override
    public int getCount() {
        return deviceNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the name's hash, so two equal names get the same id.
        return deviceNameList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String deviceName;

        // Reuse the recycled row when ListView supplies one.
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself.
            convertView = mInflater
                    .inflate(R.layout.device_list_view, parent, false);
        }
        deviceName = deviceNameList.get(position);
        TextView deviceNamelLabel = convertView
                .findViewById(R.id.devicename_tv);
        deviceNamelLabel.setText(deviceName);
        // A recycled row shows the icon only if its new position is the checked one.
        convertView.findViewById(R.id.checked_icon).setVisibility(
                ((ListView) parent).isItemChecked(position) ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
