/*
 * Shows a list of image path strings in a RecyclerView, with one extra card at the end for adding
 * images. getItemCount, getItemViewType and onCreateViewHolder together reserve that last slot and
 * give it its own layout and holder. onBindViewHolder loads each image with Glide and sends clicks
 * to the two callbacks passed to the constructor. The insert, remove and set methods edit the list
 * in place and then notify the view.
 */
package xyz.ixvinor.stopmotion.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

import xyz.ixvinor.stopmotion.R;

public final class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Kept as the caller's list, not a copy, so getImages and the editing methods all act on the
     * caller's list.
     */
    private ArrayList<String> images;

    private final Function1<? super String, Unit> itemClickListener;
    /**
     * Called with TRUE for the camera button and FALSE for the gallery button on the add card.
     */
    private final Function1<? super Boolean, Unit> emptyClickListener;

    /**
     * Any view type other than this one is treated as an image row, and the default type of 0
     * never equals it.
     */
    private final int TYPE_EMPTY = 1;
    private final Object lock = new Object();

    public ImageListAdapter(Context context, ArrayList<String> imageList, Function1<? super String, Unit> itemClick, Function1<? super Boolean, Unit> onEmptyClick) {
        this.context = context;
        this.images = imageList;
        this.itemClickListener = itemClick;
        this.emptyClickListener = onEmptyClick;
    }

    private static final void onItemClick(ImageListAdapter imageListAdapter, String image, View view) {
        imageListAdapter.itemClickListener.invoke(image);
    }

    private static final void onCameraClick(ImageListAdapter imageListAdapter, View view) {
        imageListAdapter.emptyClickListener.invoke(Boolean.TRUE);
    }

    private static final void onGalleryClick(ImageListAdapter imageListAdapter, View view) {
        imageListAdapter.emptyClickListener.invoke(Boolean.FALSE);
    }

    /**
     * The position may be anywhere from 0 to images.size(); at images.size() the new item goes
     * just before the add card.
     */
    public final void insertItem(int position, String toAdd) {

        this.images.add(position, toAdd);
        notifyItemInserted(position);

    }

    public final ArrayList<String> getImages() {
        return this.images;
    }

    /**
     * Unlike insertItem and removeItem, this method sends no change notification to the view.
     */
    public final void moveItem(int from, int to) {
        String item = this.images.get(from);
        this.images.remove(from);

        // After the removal, adding at to lands the item at to, forward or back.
        this.images.add(to, item);

    }

    public final String removeItem(int position) {
        String removed = this.images.get(position);

        this.images.remove(position);
        notifyItemRemoved(position);

        return removed;
    }

    public final void setItem(int position, String toAdd) {
        // The lock is used only here, so it does not guard the other editing methods.
        synchronized (this.lock) {
            this.getImages().remove(position);
            this.getImages().add(position, toAdd);
            notifyItemChanged(position);
        }
    }

    public static final class AddViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;

        public AddViewHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.card_view);
        }

        public final CardView getCardView() {
            return this.cardView;
        }
    }

    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ImageViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.image_view);
        }

        public final ImageView getImageView() {
            return this.imageView;
        }
    }

    @Override
    public int getItemCount() {
        // Both branches add one slot for the add card: with 3 images the count is 4, and with none
        // it is 1.
        if (this.images.size() == 0) {
            return 1;
        }
        return this.images.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Only valid for image positions below images.size(); strings that are equal give the same
        // id.
        return ((long) this.images.get(position).hashCode());
    }

    @Override
    public int getItemViewType(int position) {
        // The slot just past the last image is the add card: with 3 images, position 3 gets
        // TYPE_EMPTY and positions 0 to 2 are images.
        if (position == this.images.size()) {
            return this.TYPE_EMPTY;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageViewHolder) {
            String image = this.images.get(position);
            RequestBuilder<Drawable> request = Glide.with(this.context).load(image);
            // spinning placeholder shown while the image loads
            CircularProgressDrawable progress = new CircularProgressDrawable(this.context);
            progress.setStrokeWidth(5.0f);
            progress.setCenterRadius(30.0f);
            progress.start();
            RequestBuilder<Drawable> withPlaceholder = request.placeholder(progress);
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            withPlaceholder.into(imageViewHolder.getImageView());

            // The listener is set again on every bind because holders are reused, and it captures
            // this position's string.
            imageViewHolder.getImageView().setOnClickListener((v) -> onItemClick(this, image, v));

        } else if (holder instanceof AddViewHolder) {
            AddViewHolder addViewHolder = (AddViewHolder) holder;
            ImageView cameraView = addViewHolder.getCardView().findViewById(R.id.add_image_camera);
            ImageView galleryView = addViewHolder.getCardView().findViewById(R.id.add_image_gallery);

            // These listeners are also set again on every bind, so a reused add card always calls
            // back to this adapter.
            cameraView.setOnClickListener((v) -> onCameraClick(this, v));
            galleryView.setOnClickListener((v) -> onGalleryClick(this, v));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // The layout is chosen by the value that getItemViewType returned for the slot.
        if (viewType == this.TYPE_EMPTY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item_empty, parent, false);
            viewHolder = new AddViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false);
            viewHolder = new ImageViewHolder(view);
        }

        return viewHolder;
    }
}
