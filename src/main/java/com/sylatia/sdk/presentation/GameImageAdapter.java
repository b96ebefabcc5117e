/*
 * Feeds image pages to a RecyclerView: each position inflates one item layout, and Glide loads the
 * matching GameImage URL into its ImageView.
 */
package com.sylatia.sdk.presentation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sylatia.sdk.R;
import com.sylatia.sdk.model.GameImage;

import java.util.List;

public class GameImageAdapter extends
        RecyclerView.Adapter<GameImageAdapter.GameImageVH> {

    private RequestManager glide;
    private List<GameImage> gameImageList;

    GameImageAdapter(RequestManager glide, List<GameImage> gameImageList) {
        this.glide = glide;
        // Keeps the given list itself rather than a copy; getItemCount and onBindViewHolder read
        // it directly, so any change to it must be reported to the adapter.
        this.gameImageList = gameImageList;
    }

    @NonNull
    @Override
    public GameImageVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_adapter_item, parent, false);

        return new GameImageVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameImageVH gameImageVH, int position) {
        GameImage gameImage = gameImageList.get(position);
        // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result on disk, so
        // an image that was already shown is served from disk when it is bound again.
        RequestBuilder requestBuilder = glide.load(gameImage.getGameImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // into() replaces any earlier request on this ImageView, so a recycled holder does not end
        // up showing the previous item's image.
        requestBuilder.into(gameImageVH.gameImageIV);
    }

    @Override
    public int getItemCount() {
        return gameImageList.size();
    }

    static class GameImageVH extends RecyclerView.ViewHolder {
        ImageView gameImageIV;

        GameImageVH(@NonNull View itemView) {
            super(itemView);
            // Looked up once when the holder is created and reused on every bind.
            gameImageIV = itemView.findViewById(R.id.game_image_iv);
        }
    }
}
