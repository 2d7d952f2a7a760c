/*
 * Abstract list adapter that holds the item list, recycles row views through ViewHolder, and
 * leaves filling each row to the subclass's bindView. getView reuses a recycled row's holder from
 * its tag, and the holder caches child lookups by id, so repeated binds skip findViewById. The add
 * methods create the list lazily, and every mutator calls notifyDataSetChanged so the attached
 * list view redraws.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public abstract class MyAdapter<T> extends BaseAdapter {
    /**
     * Null after the layout-only constructor, which getCount reports as 0 items. Otherwise it is
     * the caller's list as given, so outside changes appear after the next notifyDataSetChanged.
     */
    private ArrayList<T> mData;
    private int mLayoutRes;

    public MyAdapter(int mLayoutRes) {
        this.mLayoutRes = mLayoutRes;
    }

    public MyAdapter(ArrayList<T> mData, int mLayoutRes) {
        this.mData = mData;
        this.mLayoutRes = mLayoutRes;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // bind either inflates a fresh row or reuses the recycled one; bindView then fills that
        // row for this item.
        ViewHolder holder = ViewHolder.bind(parent.getContext(), convertView, parent, mLayoutRes, position);
        bindView(holder, getItem(position));
        return holder.getItemView();
    }

    public void add(T item) {
        if (mData == null) mData = new ArrayList<>();
        mData.add(item);
        notifyDataSetChanged();
    }

    public void add(int position, T item) {
        if (mData == null) mData = new ArrayList<>();
        mData.add(position, item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        if (mData != null){
            mData.remove(item);
        }
        // The change is announced even when the list is null or the item was not present.
        notifyDataSetChanged();
    }

    public void remove(int position) {
        if (mData != null){
            // Removes by index, so an out-of-range position throws from ArrayList; remove(T)
            // instead removes by equality.
            mData.remove(position);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        if (mData != null){
            mData.clear();
        }
        notifyDataSetChanged();
    }

    public abstract void bindView(ViewHolder holder, T item);

    public static class ViewHolder {
        /**
         * Child views keyed by view id, filled on first access by getView.
         */
        private SparseArray<View> mViews = new SparseArray<>();
        private View item;
        private int position;
        private Context context;

        private ViewHolder(Context ctx, ViewGroup parent, int layoutRes) {
            this.context = ctx;
            // attachToRoot is false because the list view itself adds the returned row; parent is
            // used only for layout params.
            View itemView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            itemView.setTag(this);
            this.item = itemView;
        }

        public static ViewHolder bind(Context ctx, View convertView, ViewGroup parent, int layoutRes, int position) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder(ctx, parent, layoutRes);
            } else {
                // A recycled row carries the holder stored in its tag by the constructor. Cached
                // children stay valid because the same row view comes back.
                holder = (ViewHolder) convertView.getTag();
                holder.item = convertView;
            }
            // Refreshed on every bind, since a recycled holder may last have shown a different
            // row.
            holder.position = position;
            return holder;
        }

        public <T extends View> T getView(int viewId) {
            View view = mViews.get(viewId);
            if (view == null) {
                view = item.findViewById(viewId);
                // A null lookup is stored but still reads as a miss, so ids absent from the layout
                // are searched again on each call.
                mViews.put(viewId, view);
            }
            return (T) view;
        }

        public View getItemView() {
            return item;
        }

        public int getItemPosition() {
            return position;
        }

        /**
         * The typed setters skip views of the wrong type and return this so calls can be chained.
         */
        public ViewHolder setText(int viewId, CharSequence text) {
            View view = getView(viewId);
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHolder setImageUrl(int viewId, String url) {
            View view = getView(viewId);
            if (view instanceof ImageView) {
                Log.d("david", "setImageUrl: " + url);
                Glide.with(context).load(url).into((ImageView) view);
            }
            return this;
        }

        public ViewHolder setImageResource(int viewId, int resId) {
            View view = getView(viewId);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public ViewHolder setImageBase64(int viewId, String data) {
            View view = getView(viewId);
            if (view instanceof ImageView) {
                Log.d("dragon", "base64: " + data);
                // Expects a data URI such as data:image/png;base64,XXXX and decodes the text after
                // the first comma. Input without a comma throws ArrayIndexOutOfBoundsException.
                String[] strs = data.split(",");
                byte[] decodedString = Base64.decode(strs[1], Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not an image, which leaves the
                // ImageView empty.
                Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ((ImageView) view).setImageBitmap(image);
            }
            return this;
        }

        /**
         * Unlike the typed setters, these apply to any view, and they throw if the id is not in
         * the row.
         */
        public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
            View view = getView(viewId);
            view.setOnClickListener(listener);
            return this;
        }

        public ViewHolder setVisibility(int viewId, int visibility) {
            View view = getView(viewId);
            view.setVisibility(visibility);
            return this;
        }

        public ViewHolder setTag(int viewId, Object tag) {
            View view = getView(viewId);
            view.setTag(tag);
            return this;
        }
    }
}
