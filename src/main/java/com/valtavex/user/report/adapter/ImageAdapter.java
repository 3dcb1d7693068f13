/*
 * Shows a list of local image files followed by one trailing add tile, and reports taps back
 * through a single ImageCallBack. The caller supplies the paths through setPathList, which
 * refreshes every row. getItemCount and getItemViewType together reserve the last position for the
 * add tile, so onCreateViewHolder picks the layout by view type and onBindViewHolder loads a file
 * only for image rows. Both holders read the adapter's callBack field at click time, so it can be
 * set before or after rows exist.
 */
package com.valtavex.user.report.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavex.user.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_IMAGE = 101;
    private static final int TYPE_ADD = 102;
    private List<String> pathList;

    @Override
    public int getItemViewType(int position) {
        if (pathList == null || pathList.size() == 0) return TYPE_ADD;
        // With 3 paths, positions 0 to 2 are images and position 3, equal to the size, is the add
        // tile.
        return position != pathList.size() ? TYPE_IMAGE : TYPE_ADD;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            Picasso.get().load("file://" + pathList.get(position)).into(imageViewHolder.imageView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD) {
            View view = View.inflate(parent.getContext(), R.layout.item_play_image_add, null);
            return new AddImageViewHolder(view);
        } else {
            View view = View.inflate(parent.getContext(), R.layout.item_play_image, null);
            return new ImageViewHolder(view);
        }
    }

    public void setPathList(List<String> pathList) {
        this.pathList = pathList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count is one more than the number of paths to make room for the add tile, so a null
        // or empty list gives 1.
        if (pathList == null || pathList.size() <= 0) return 1;
        return pathList.size() + 1;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            itemView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the holder's current position, which matches the index into pathList
                    // because images come before the add tile.
                    if (callBack != null) callBack.deleteImage(getPosition());
                }
            });
        }
    }

     class AddImageViewHolder extends RecyclerView.ViewHolder {

        public AddImageViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callBack != null) callBack.addImage();
                }
            });
        }
    }

    public interface ImageCallBack {
        void deleteImage(int position);

        void addImage();
    }


    private ImageCallBack callBack;

    public void setCallBack(ImageCallBack callBack) {
        this.callBack = callBack;
    }
}
