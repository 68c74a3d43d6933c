/*
 * Feeds a grid of video thumbnails from a File array and manages a selection of videos to delete.
 * The first getView after the grid has a size fixes one cell size for all cells, from the grid
 * width, the column count resource and the frame size of the video being bound then. Each bind
 * loads a thumbnail through Glide without keeping it in memory, and wires the select icon to
 * toggle that video in the selection list. The listener hears the new count after each change.
 * deleteFiles passes every selected path to the gallery removal helper, then empties the
 * selection.
 */
package com.belreza.action.thermal.utils.adapter;

import android.content.Context;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.BitmapUtils;
import com.belreza.action.thermal.utils.GalleryTools;
import com.belreza.action.thermal.utils.XHUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoViewAdapter extends BaseAdapter {

    private Context mContext;

    private File[] videos;
    /**
     * Zero until the grid is laid out; then one shared size used for every cell.
     */
    private int itemViewWidth = 0, itemViewHeight = 0;

    private OnDeleteListener mOnDeleteListener;
    /**
     * Holds File objects from videos; contains and remove match them through File.equals.
     */
    private List<File> mSelectDeleteFiles;

    public VideoViewAdapter(Context context, File[] videos, OnDeleteListener listener) {
        this.mContext = context;
        this.videos = videos;
        this.mOnDeleteListener = listener;
        this.mSelectDeleteFiles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return videos.length;
    }

    @Override
    public Object getItem(int position) {
        return videos[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Takes the position because the aspect ratio comes from whichever video is bound first once
     * the grid has a size, not always the first in the array.
     */
    private void initItemViewSize(GridView gridView, int position) {
        if (null == gridView || gridView.getWidth() * gridView.getHeight() <= 0) {
            return;
        }
        // Computed once: after both sizes are non-zero, later calls return here even if the grid
        // resizes.
        if (itemViewWidth * itemViewHeight != 0) {
            return;
        }
        if (videos != null && videos.length > 0) {
            int maxWidth = 0;
            maxWidth = gridView.getWidth();
            int columnNum = mContext.getResources().getInteger(R.integer.gallery_numColumns);
            int horizontalSpace = gridView.getHorizontalSpacing();
            int paddingLeft = gridView.getPaddingLeft();
            int paddingRight = gridView.getPaddingRight();
            // Width left for cells after both paddings and the gaps between columns; 3 columns
            // have 2 gaps.
            int contentWidth = maxWidth - paddingLeft - paddingRight - horizontalSpace * (columnNum - 1);

            // The video must report a non-zero height and width, or the ratio becomes infinite or
            // NaN and the cast gives a bad height; one without a size gives square cells.
            Size videoSize = BitmapUtils.getVideoSize(videos[position].getPath());

            // For example, 1040 px of content over 3 columns truncates to 346; a 1920x1080 video
            // then gives 346 / 1.777, truncated to 194.
            itemViewWidth = (int) (contentWidth / (columnNum * 1.0f));
            itemViewHeight = videoSize == null ? itemViewWidth : (int) (itemViewWidth / ((1.0f * videoSize.getWidth()) / (1.0f * videoSize.getHeight())));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Casts the parent, so the adapter only works inside a GridView.
        initItemViewSize((GridView) parent, position);

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.video_view_item, null);
            // Inflating with a null root leaves no layout params, so new ones are built to carry
            // the cell size.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            if(params == null){
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.width = itemViewWidth;
            params.height = itemViewHeight;
            convertView.setLayoutParams(params);

            holder = new ViewHolder();
            holder.layout = convertView;
            holder.img = convertView.findViewById(R.id.image_);
            holder.select = convertView.findViewById(R.id.select_);

            convertView.setTag(holder);
        } else {
            // A recycled view with no size may have been sized while the cell size was still 0, so
            // the current size is applied again.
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
        // skipMemoryCache keeps these thumbnails out of Glide's memory cache, so each bind loads
        // them again from disk cache or the file.
        Glide.with(mContext).load(videos[position]).
                override(itemViewWidth,itemViewHeight).
                placeholder(R.mipmap.ic_media_photo_default).
                skipMemoryCache(true).
                error(R.mipmap.ic_media_photo_default).into(holder.img);

        boolean selected = findDeleteFile(position);
        holder.select.setImageResource(selected ? R.mipmap.ic_selection : R.mipmap.ic_select);

        // Rebound on every bind with this position. It flips by checking the selection list, not
        // the icon, so the state stays correct even on a reused view.
        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !findDeleteFile(position);
                ((ImageView)v).setImageResource(selected ? R.mipmap.ic_selection : R.mipmap.ic_select);
                // Reached only when the video is not yet in the list, so clicks add no duplicates.
                if(selected){
                    mSelectDeleteFiles.add(videos[position]);
                    show("选中删除："+ videos[position]);
                }else{
                    mSelectDeleteFiles.remove(videos[position]);
                    show("取消删除："+ videos[position]);
                }
                onDeleteSize(mSelectDeleteFiles.size());
            }
        });

        return convertView;
    }

    /**
     * An exception on one file is printed and the loop moves on to the next; the selection is then
     * cleared and the listener told zero.
     */
    public void deleteFiles() {
        // With an empty selection nothing runs and the listener is not called. Only the selection
        // is reset; the videos array and the grid keep the deleted entries until the caller
        // reloads them.
        if (mSelectDeleteFiles != null && mSelectDeleteFiles.size() > 0) {
            for (File f : mSelectDeleteFiles) {
                try {
                    GalleryTools.deleteVideoFromGallery(f.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mSelectDeleteFiles.clear();
            onDeleteSize(mSelectDeleteFiles.size());
        }

    }

    static class ViewHolder {
        /**
         * Keeps the cell's root view alongside its two image views.
         */
        View layout;
        ImageView img;
        ImageView select;
    }


    /**
     * Selecting all replaces the current selection with every video. The listener gets the new
     * count, and notifyDataSetChanged redraws the icons on screen.
     */
    public void selectAll(boolean selected){
        if(selected){
            mSelectDeleteFiles.clear();
            if(videos != null && videos.length > 0){
                for (File video : videos) {
                    mSelectDeleteFiles.add(video);
                }
            }
        }else{
            mSelectDeleteFiles.clear();
        }
        onDeleteSize(mSelectDeleteFiles.size());
        notifyDataSetChanged();
    }

    private void onDeleteSize(int size) {
        if (mOnDeleteListener != null) {
            mOnDeleteListener.onDeleteSize(size);
        }
    }

    /**
     * Returns whether the video at pos is in the selection; an empty list gives false without
     * searching.
     */
    private boolean findDeleteFile(int pos) {
        if (mSelectDeleteFiles != null && mSelectDeleteFiles.size() > 0) {
            return mSelectDeleteFiles.contains(videos[pos]);
        }
        return false;
    }

    private void show(String message) {
        XHUtils.showL(message);
    }

    /**
     * Receives how many videos are currently selected, including 0 after a delete or a deselect.
     */
    public interface OnDeleteListener {
        void onDeleteSize(int size);
    }
}
