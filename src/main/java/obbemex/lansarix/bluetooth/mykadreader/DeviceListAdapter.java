/*
 * Adapter for the scan list: each row shows one BluetoothDevice's name and address, inflating the
 * row layout passed to the constructor unless Android hands back a recycled row.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each scanned reader's name and address in R.layout.list.
 */
public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

    private final int m_Resource;

    public DeviceListAdapter(Context context, int resource, ArrayList<BluetoothDevice> devices) {
        super(context, resource, devices);
        m_Resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids inflating a new view per row while scrolling; both texts are
        // rewritten below, so no stale values stay on a recycled row.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(m_Resource, parent, false);
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(R.id.tvDeviceName)).setText(device.getName());
        ((TextView) view.findViewById(R.id.tvDeviceAddress)).setText(device.getAddress());
        return view;
    }
}
