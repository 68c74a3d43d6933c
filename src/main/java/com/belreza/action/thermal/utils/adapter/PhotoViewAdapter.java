/*
 * Feeds a grid of photo thumbnails from a File array and tracks which photos the user has marked
 * for deletion. The first getView after the grid has a size fixes one cell size for all cells,
 * from the grid width, the column count resource and the first photo's aspect ratio. Each bind
 * loads the thumbnail through Glide and wires the select icon to toggle that photo in a shared
 * selection list. After every change to the selection, the listener hears the new count. Callers
 * read that list through getDeleteFiles and reset it through clearDeleteFiles or selectAll.
 */
package com.belreza.action.thermal.utils.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.XHUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewAdapter extends BaseAdapter {

    private Context mContext;
    private File[] photos;
    /**
     * Both stay 0 until the grid has been laid out; after that they hold the same size for every
     * cell.
     */
    private int itemViewWidth = 0,itemViewHeight = 0;
    private OnDeleteListener mOnDeleteListener;
    /**
     * Holds File objects from photos; membership is tested with contains, so File.equals decides a
     * match.
     */
    private List<File> mSelectDeleteFiles;

    public PhotoViewAdapter(Context context, File[] photos, OnDeleteListener listener) {
        this.mContext = context;
        this.photos = photos;
        this.mSelectDeleteFiles = new ArrayList<>();
        this.mOnDeleteListener = listener;
    }

    @Override
    public int getCount() {
        return photos.length;
    }

    @Override
    public Object getItem(int position) {
        return photos[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void initItemViewSize(GridView gridView){
        // A grid not yet laid out has no width, so the size is left at 0 and tried again on the
        // next getView.
        if (null == gridView || gridView.getWidth() * gridView.getHeight() <= 0) {
            return;
        }
        // Once both sizes are non-zero they are never recomputed, even if the grid later changes
        // size.
        if(itemViewWidth * itemViewHeight != 0){
            return;
        }

        int maxWidth = 0;
        if (photos != null && photos.length > 0) {
            maxWidth = gridView.getWidth();
            int columnNum = mContext.getResources().getInteger(R.integer.gallery_numColumns);
            int horizontalSpace = gridView.getHorizontalSpacing();
            int paddingLeft = gridView.getPaddingLeft();
            int paddingRight = gridView.getPaddingRight();
            // For example, width 1080, padding 10 on each side, spacing 10 and 3 columns give 1080
            // - 20 - 20 = 1040.
            int contentWidth = maxWidth - paddingLeft - paddingRight - horizontalSpace * (columnNum - 1);

            // Decodes the whole first image only to read its width and height; an unreadable one
            // gives square cells.
            Bitmap image = BitmapFactory.decodeFile(photos[0].getPath());

            // Continuing the example, 1040 / 3 truncates to 346; a 640x480 photo then gives a
            // height of 346 / 1.333, truncated to 259.
            itemViewWidth = (int) (contentWidth / (columnNum * 1.0f));
            itemViewHeight = image == null ? itemViewWidth : (int) (itemViewWidth / ((1.0f * image.getWidth()) / (1.0f * image.getHeight())));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Assumes the adapter is attached to a GridView; any other parent throws
        // ClassCastException here.
        initItemViewSize((GridView)parent);

        if (convertView == null) {
            convertView = View.inflate( mContext,R.layout.photo_view_item, null);
            // A view inflated with a null root has no layout params, so new ones are made to carry
            // the cell size.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            if(params == null){
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.width = itemViewWidth;
            params.height = itemViewHeight;
            convertView.setLayoutParams(params);

            holder = new ViewHolder();

            holder.image = convertView.findViewById(R.id.photo_view_item_image);
            holder.select = convertView.findViewById(R.id.photo_view_item_select);
            convertView.setTag(holder);
        } else {
            // A recycled view that still has no size may have been sized while the cell size was
            // 0, so the now-known size is applied again.
            if(convertView.getWidth() * convertView.getHeight() <= 0){
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                if(params == null){
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                }
                params.width = itemViewWidth;
                params.height = itemViewHeight;
                convertView.setLayoutParams(params);
            }
            holder = (ViewHolder) convertView.getTag();
        }

        // Glide decodes at the cell size and shows the default image while loading or when the
        // file fails to load.
        Glide.with(mContext).load(photos[position]).
                override(itemViewWidth,itemViewHeight).
                placeholder(R.mipmap.ic_media_photo_default).
                error(R.mipmap.ic_media_photo_default).into(holder.image);

        boolean selected = findDeleteFile(position);
        holder.select.setImageResource(selected ? R.mipmap.ic_selection : R.mipmap.ic_select);
        // A new listener is bound on every bind and captures this position. It reads the current
        // selection rather than the icon, so a click always flips the real state.
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !findDeleteFile(position);
                ((ImageView)v).setImageResource(selected ? R.mipmap.ic_selection : R.mipmap.ic_select);
                if(selected){
                    // Only reached when the photo is not yet selected, so clicks never add
                    // duplicates.
                    mSelectDeleteFiles.add(photos[position]);
                    show("选中删除："+ photos[position]);
                }else{
                    mSelectDeleteFiles.remove(photos[position]);
                    show("取消删除："+ photos[position]);
                }
                onDeleteSize(mSelectDeleteFiles.size());
            }
        });

        return convertView;
    }

    private boolean findDeleteFile(int pos) {
        if (mSelectDeleteFiles != null && mSelectDeleteFiles.size() > 0) {
            return mSelectDeleteFiles.contains(photos[pos]);
        }
        return false;
    }

    private void onDeleteSize(int size) {
        if (mOnDeleteListener != null) {
            mOnDeleteListener.onDeleteSize(size);
        }
    }

    /**
     * Returns the live list, not a copy, so changes by the caller alter what the adapter shows as
     * selected.
     */
    public List<File> getDeleteFiles() {
        return mSelectDeleteFiles;
    }

    /**
     * Clears the selection and reports a count of 0 to the listener. It does not redraw, so icons
     * already on screen keep their look until they are bound again.
     */
    public void clearDeleteFiles() {
        if (mSelectDeleteFiles != null) {
            mSelectDeleteFiles.clear();
        }
        onDeleteSize(mSelectDeleteFiles.size());
    }

    /**
     * Selecting all first clears, so repeated calls do not stack duplicates. notifyDataSetChanged
     * rebinds every visible cell so the icons match the new selection.
     */
    public void selectAll(boolean selected){
        if(selected){
            mSelectDeleteFiles.clear();
            if(photos != null && photos.length > 0){
                for (File photo : photos) {
                    mSelectDeleteFiles.add(photo);
                }
            }
        }else{
            mSelectDeleteFiles.clear();
        }
        onDeleteSize(mSelectDeleteFiles.size());
        notifyDataSetChanged();
    }

    private void show(String message) {
        XHUtils.showL(message);
    }

    static class ViewHolder {
        ImageView image;
        ImageView select;
    }

    /**
     * Told the number of files currently selected after each change.
     */
    public interface OnDeleteListener {
        void onDeleteSize(int size);
    }


}
