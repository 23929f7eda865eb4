package com.calmetix.swinger.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.xutils.x;

/**
 * A list adapter whose rows are bound through a hold object: its @ViewInject fields and @Event
 * methods are injected once per row, and the hold is kept as the row's tag.
 */
public abstract class ObjectAdapter<T> extends BaseAdapter {
    protected Context context;
    private List<T> lists;

    public ObjectAdapter(Context context, List<T> lists) {
        this.context = context;
        this.lists = lists;
    }

    public abstract Object getHold();

    public abstract int getViewId();

    public abstract void setItemView(T data, Object hold);

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public T getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object hold;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getViewId(), parent, false);
            hold = getHold();
            x.view().inject(hold, convertView);
            convertView.setTag(hold);
        } else {
            hold = convertView.getTag();
        }
        setItemView(getItem(position), hold);
        return convertView;
    }
}
