/*
 * Adapter that shows a row of video thumbnail bitmaps in RoundedImageView items, each one tenth of
 * the parent's inner width. Callers either replace the whole list with addThumbs or fill single
 * slots with addThumb, which may leave null gaps that show as empty images. clearThumbs recycles
 * every bitmap it holds, so the adapter takes ownership of the bitmaps it is given.
 */
package cn.drasatra.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.drasatra.uniplugin.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class VideoThumbAdapter extends RecyclerView.Adapter<VideoThumbAdapter.ThumbViewHolder> {
    /**
     * May hold null entries left by the padding in addThumb; onBindViewHolder shows those as
     * empty.
     */
    private List<Bitmap> thumbs = new ArrayList<>();
    private Context context;
    private int itemWidth;

    public VideoThumbAdapter(Context context) {
        this.context = context;
    }

    /**
     * Old bitmaps are recycled first, so the new list must not contain any bitmap already held, or
     * it would be added back already recycled.
     */
    public void addThumbs(List<Bitmap> newThumbs) {
        clearThumbs(); // 清空旧数据
        thumbs.addAll(newThumbs);
        notifyDataSetChanged();
    }

    public void addThumb(Bitmap thumb, int position) {
        // Pads with nulls up to the position. For example, on an empty list position 3 gives four
        // entries with slots 0 to 2 null, announced as inserted rows.
        int oldSize = thumbs.size();
        while (thumbs.size() <= position) {
            thumbs.add(null);
        }
        thumbs.set(position, thumb);
        if (position >= oldSize) {
            notifyItemRangeInserted(oldSize, thumbs.size() - oldSize);
        } else {
            notifyItemChanged(position);
        }
    }

    public void clearThumbs() {
        for (Bitmap bitmap : thumbs) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        thumbs.clear();
        notifyDataSetChanged();
    }

    @Override
    public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Computed once, from the first parent that has a width: for example 1080 wide with 20
        // padding on each side gives (1080 - 40) / 10 = 104 pixels. A parent with zero width and
        // zero padding yields 0, which is recomputed for the next holder.
        if (itemWidth == 0) {
            itemWidth = (parent.getWidth() - parent.getPaddingLeft() - 
                        parent.getPaddingRight()) / 10; // 显示10张缩略图
        }
        
        View view = LayoutInflater.from(context)
            .inflate(R.layout.item_video_thumb, parent, false);
        
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        view.setLayoutParams(params);
        
        return new ThumbViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbViewHolder holder, int position) {
        Bitmap thumb = thumbs.get(position);
        if (thumb != null) {
            holder.thumbView.setImageBitmap(thumb);
            // 按位置设置圆角
            if (holder.thumbView instanceof RoundedImageView) {
                holder.thumbView.setPosition(position, 10);
            }
        } else {
            // Clearing the drawable keeps a reused holder from still showing the bitmap of the row
            // it was bound to before.
            holder.thumbView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return thumbs.size();
    }

    static class ThumbViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView thumbView;

        ThumbViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumb);
        }
    }
}
