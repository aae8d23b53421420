/*
 * Renders nodes of a device tree (groups, devices or channels) as list rows, picking an icon,
 * status text and colours for each row from its node type. Every item must implement
 * CM_DeviceInterface, because getView, getSelectNodeType and the list constructor cast items to
 * it. The list constructor reads the first item's parent and keeps it as the parent node for the
 * whole list. Callers set the selected position, the online flag and the icon size, and these are
 * read the next time getView binds a row. Channel rows ask the shared player controller whether
 * the channel is being monitored in real time and choose their icon from the answer.
 */
package com.bribenor.kindergarten.yst.center.devmgr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.util.CM_Channel;
import com.mivino.monitor.util.CM_Device;
import com.mivino.monitor.util.CM_DeviceGroup;
import com.mivino.monitor.util.CM_DeviceInterface;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.yst.center.MyPlayerController;
import com.bribenor.kindergarten.yst.center.videomgr.CM_PlayerController;

import java.util.ArrayList;

/**
 * 设备组和通道列表通用适配器
 */
public class CM_DevListAdapter<T> extends BaseAdapter {
    private static final String TAG = "-->CM_DevListAdapter<--";
    private LayoutInflater inflater;
    private ArrayList<T> data;
    private Context mContext;
    /**
     * Holds a drawable resource ID, not a colour value; it becomes the background of unselected
     * channel rows.
     */
    private int default_color;
    private final int defaultTextColor = Color.BLACK;// 通道默认文本颜色
    private final int selectTextColor = Color.WHITE;// 通道选中文本颜色
    private int item_height;
    private int item_width;
    private int item_text_color;
    /**
     * Set once, in the list constructor, from the first item's parent, so all items are assumed to
     * share that parent; it stays null for an empty list.
     */
    private CM_DeviceInterface<?, ?> parentDevice = null;// 获取父节点device
    /**
     * -1 means nothing is selected; getSelectNodeType treats any value outside 0..getCount()-1 the
     * same way.
     */
    private int select_position = -1;// 当前选择位置
    /**
     * Applies to every row at once: when false, group and device rows show offline icons whatever
     * each device's own status is.
     */
    private boolean isOnline = true;
    /**
     * Layout inflated for each new row; the single-argument constructor leaves it 0 and leaves
     * data unassigned.
     */
    private int resId = 0;// 对应的资源ID
    /**
     * Overwritten on every getView call, so it only ever refers to the holder of the row currently
     * being bound.
     */
    private ViewHolder m_holder = null;// 构造个viewHolader

    public CM_DevListAdapter(Context context) {
        default_color = R.drawable.list_shape;
        item_height = 20;
        item_width = 20;
        item_text_color = android.R.color.black;
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CM_DevListAdapter(Context context, int resource, ArrayList<T> list) {
    	default_color = R.drawable.list_shape;
        item_height = 20;
        item_width = 20;
        item_text_color = android.R.color.black;
        mContext = context;
        // These dimension values replace the 20 px defaults set just above; getDimension returns
        // pixels as a float and the cast truncates it, so 40.5 becomes 40.
        item_width = (int) mContext.getResources().getDimension(R.dimen.dev_item_width);
        item_height = (int) mContext.getResources().getDimension(R.dimen.dev_item_height);
        
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data = list;
        resId = resource;
        if (list.size() > 0) {
            CM_DeviceInterface<?, ?> deviceInterface = null;
            T temp = list.get(0);
            // Java assertions are disabled unless enabled at run time, so a non-conforming item
            // usually surfaces as a ClassCastException on the next line.
            assert (temp instanceof CM_DeviceInterface<?, ?>);
            deviceInterface = (CM_DeviceInterface<?, ?>) temp;
            // 对设备群_组类型的判断分别对其父节点进行绑定
            if (deviceInterface.getDeviceNodeType() == CM_DeviceInterface.DEVICE_NODE_TYPE.GROUP) {
                parentDevice = (CM_DeviceGroup) deviceInterface.getParent();
            } else if (deviceInterface.getDeviceNodeType() == CM_DeviceInterface.DEVICE_NODE_TYPE.DEVICE) {
                parentDevice = (CM_DeviceGroup) deviceInterface.getParent();
            } else if (deviceInterface.getDeviceNodeType() == CM_DeviceInterface.DEVICE_NODE_TYPE.CHANNEL) {
                parentDevice = (CM_Device) deviceInterface.getParent();
            } else {
                parentDevice = null;
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int index) {
        return data.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
        // A new row is inflated and its child views cached in a ViewHolder stored as the tag; a
        // recycled row gets its holder back from the tag and skips findViewById.
        if (view == null) {
            view = inflater.inflate(resId, null);
            m_holder = new ViewHolder();
            m_holder.textView = (TextView) view.findViewById(R.id.ItemTitle);
            m_holder.imageview = (ImageView) view.findViewById(R.id.ItemImage);
            m_holder.imagebutton = (ImageButton) view.findViewById(R.id.imageButton);
            m_holder.userState = (TextView) view.findViewById(R.id.devState);
            view.setTag(m_holder);
        } else {
            m_holder = (ViewHolder) view.getTag();
        }
        m_holder.index = position;
        m_holder.imagebutton.setFocusable(false);
        m_holder.imagebutton.setImageResource(R.drawable.attrib_expander);
        m_holder.textView.setText(getItem(position).toString()); // item名称

        ViewGroup.LayoutParams para;
        // The icon size is reapplied on every bind, so a call to setItemSize shows up on the next
        // redraw, including on recycled rows.
        para = m_holder.imageview.getLayoutParams();
        para.height = item_height;
        para.width = item_width;
        
        m_holder.imageview.setLayoutParams(para);
        T temp = getItem(position);
        assert (temp instanceof CM_DeviceInterface<?, ?>);
        CM_DeviceInterface<?, ?> deviceInterface = (CM_DeviceInterface<?, ?>) temp; // 获取通道设备对象
        //判断设备类型，绑定其对应的背景图片
        switch (deviceInterface.getDeviceNodeType()) {
        case GROUP:
            if (isOnline) {
                m_holder.imageview
                        .setBackgroundResource(R.drawable.group_online);
            } else {
                m_holder.imageview
                        .setBackgroundResource(R.drawable.group_outline);
            }
            m_holder.userState.setText("");
            m_holder.userState.setVisibility(View.INVISIBLE);
            break;
        // With isOnline true the device's own status picks the icon and text; a null status gives
        // icon resource 0 and empty text.
        case DEVICE:
            CM_Device device = (CM_Device) deviceInterface;
            m_holder.userState.setVisibility(View.VISIBLE);
            // 在线/离线判断
            if (isOnline) {
                m_holder.imageview.setBackgroundResource(getStatusImageRes(device.getDeviceStatus()));

                m_holder.userState.setText(getStatusString(device.getDeviceStatus()));
            } else {
                m_holder.imageview.setBackgroundResource(R.drawable.device_client_outline);
                m_holder.userState.setText(mContext.getResources().getString(R.string.device_client_outline));
            }
            break;
        case CHANNEL:
            CM_Channel channel = (CM_Channel) deviceInterface;
            // The icon is only set when the context is an Activity; otherwise the row keeps
            // whatever background it had before it was recycled.
            if (mContext instanceof Activity) {
                CM_PlayerController playerController = MyPlayerController.getMyPlayerController(mContext).getPlayerController();
                // channel_outline is used when the player controller reports this channel's key as
                // being monitored in real time, and channel_online otherwise.
                if (playerController.isRealMonitor(channel.getKey())) {
                    m_holder.imageview.setBackgroundResource(R.drawable.channel_outline);
                } else {
                    m_holder.imageview.setBackgroundResource(R.drawable.channel_online);
                }
            }
            m_holder.userState.setTextColor(selectTextColor);
            // Every channel row sets its background and text colour in both branches, because a
            // recycled view can still carry the highlight of another row.
            if (position == select_position) {// 当通道被选中时
                view.setBackgroundResource(R.drawable.listivew_selected_bg);
                m_holder.textView.setTextColor(selectTextColor);
            } else {
                view.setBackgroundResource(default_color);
                m_holder.textView.setTextColor(defaultTextColor);
                m_holder.userState.setVisibility(View.INVISIBLE);
            }
            break;
        default:
            m_holder.imageview.setBackgroundResource(R.drawable.group_outline);
            m_holder.userState.setText("default");
            break;
        }

        return view;
    }

    /**
     * Does not call notifyDataSetChanged, so the highlight only moves when the caller refreshes
     * the list.
     */
    public void setSelect_Position(int sel) {
        select_position = sel;
    }

    public int getSelect_position() {
        return select_position;
    }

    /**
     * Returns null when there is no valid selection, for example at the initial -1 or after the
     * list has shrunk below the stored position.
     */
    public CM_DeviceInterface.DEVICE_NODE_TYPE getSelectNodeType() {
        CM_DeviceInterface<?, ?> deviceInterface = null;
        CM_DeviceInterface.DEVICE_NODE_TYPE deviceNodeType = null;
        if ((select_position >= 0) && (select_position < getCount())) {
            T temp = getItem(select_position);
            assert (temp instanceof CM_DeviceInterface<?, ?>);
            deviceInterface = (CM_DeviceInterface<?, ?>) temp;
            deviceNodeType = deviceInterface.getDeviceNodeType();
        }
        return deviceNodeType;
    }

    public CM_DeviceInterface<?, ?> getParentDevice() {
        return parentDevice;
    }

    /**
     * Replaces the element in the same list passed to the constructor; the list is not redrawn
     * until the caller refreshes it.
     */
    public void setItem(int position, Object obj) {
        data.set(position, (T) obj);
    }

    /**
     * A null status, or one not listed here, yields an empty string.
     */
    public CharSequence getStatusString(CM_Constants.DEV_STATUS deviceStatus) {
        String result = "";
        if (deviceStatus != null) {
            switch (deviceStatus) {
            case DEV_OFFLINE:
                result = mContext.getResources().getString(R.string.dev_offline);
                break;
            case DEV_NORMAL:
                result = mContext.getResources().getString(R.string.dev_normal);
                break;
            case DEV_ABNORMAL:
                result = mContext.getResources().getString(R.string.dev_abnormal);
                break;
            default:
                break;
            }
        }
        return result;
    }

    /**
     * A null status returns 0 (no drawable), while an unlisted non-null status falls back to the
     * abnormal icon.
     */
    public int getStatusImageRes(CM_Constants.DEV_STATUS deviceStatus) {
        int result = 0;
        if (deviceStatus != null) {
            switch (deviceStatus) {
            case DEV_OFFLINE:
                result = R.drawable.device_outline;
                break;
            case DEV_NORMAL:
                result = R.drawable.device_online;
                break;
            case DEV_ABNORMAL:
                result = R.drawable.device_abnormal;
                break;

            default:
                result = R.drawable.device_abnormal;
                break;
            }
        }
        return result;
    }

    public void setOnline(boolean b) {
        isOnline = b;
    }

    // 设定图标大小
    public void setItemSize(int width, int height) {
        item_width = width;
        item_height = height;
    }

    public void setItem_text_color(int id) {
        item_text_color = id;
    }

    public class ViewHolder {
        public TextView textView;
        public ImageButton imagebutton;
        public ImageView imageview;
        public int index;
        public TextView userState;
    }

}
