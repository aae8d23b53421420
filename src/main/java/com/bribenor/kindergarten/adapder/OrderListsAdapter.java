/*
 * Shows order records as list rows: order number, subject, amount, payment state, payment method,
 * start time and end time. setData swaps in the caller's list without notifying, so the caller
 * must call notifyDataSetChanged afterwards. getView inflates a row only when none is recycled and
 * fetches each child view by id through BaseViewHolder.get before filling it from the order at
 * that position.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.OrderInfo;

import java.util.ArrayList;
import java.util.List;

public class OrderListsAdapter extends BaseAdapter {

    private Context mContext;
    private List<OrderInfo> mList;
    /**
     * Holds whichever order getView bound last; it is overwritten on every row.
     */
    OrderInfo orderInfo ;

    public OrderListsAdapter(Context mContext) {
        this.mContext = mContext;
        mList = new ArrayList<OrderInfo>();
    }

    public List<OrderInfo> getData() {
        return mList;
    }


    /**
     * Keeps the caller's list itself, so later changes to that list appear once the adapter is
     * notified.
     */
    public void setData(List<OrderInfo> mList) {
        this.mList = mList;
    }


    @Override
    public int getCount() {
        // Same value as mList.size().
        return mList.size()>0?mList.size():0;
    }

    @Override
    public Object getItem(int position) {
        // Gives null only for an empty list; a non-empty list is indexed without a range check.
        return mList.size()>0?mList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_order_list, parent, false);
        }
        TextView tv_order_no = BaseViewHolder.get(convertView, R.id.tv_order_no);
        TextView tv_order_description = BaseViewHolder.get(convertView, R.id.tv_order_description);
        TextView tv_order_amount = BaseViewHolder.get(convertView, R.id.tv_order_amount);
        TextView tv_order_status = BaseViewHolder.get(convertView, R.id.tv_order_status);
        TextView tv_order_way = BaseViewHolder.get(convertView, R.id.tv_order_way);
        TextView tv_order_start = BaseViewHolder.get(convertView, R.id.tv_order_start);
        TextView tv_order_end = BaseViewHolder.get(convertView, R.id.tv_order_end);

        orderInfo = mList.get(position);
        tv_order_no.setText("订单编号 : " + orderInfo.getOrderid());
        tv_order_description.setText(orderInfo.getSubject());
        tv_order_amount.setText(orderInfo.getMoney());
        // Only the state "1" gets the paid label in the theme color; every other value, null
        // included, gets the unpaid label in red, and the null check keeps equals from being
        // called on null.
        if(orderInfo.getOrderstate()!=null && orderInfo.getOrderstate().equals("1")) {
            tv_order_status.setText("已付款");
            tv_order_status.setTextColor(mContext.getResources().getColor(R.color.zhuti));
        }else {
            tv_order_status.setText("未支付");
            tv_order_status.setTextColor(mContext.getResources().getColor(R.color.red));
        }

        // A paytype of "1" picks the first payment label; any other value, null included, picks
        // the second, and "1".equals never throws on null.
        tv_order_way.setText("1".equals(orderInfo.getPaytype()) ? "支付宝支付" : "微信支付");
        tv_order_start.setText(orderInfo.getStarttime());
        tv_order_end.setText(orderInfo.getEndtime());
        return convertView;
    }


}
