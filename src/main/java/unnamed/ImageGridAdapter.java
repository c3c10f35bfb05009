package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.donkingliang.imagesingleselector.entry.Image;
import com.quaronia.blurphoto.R;
import com.quaronia.blurphoto.activity.ProjectActivity;
import com.quaronia.blurphoto.utils.BitmapUtils;

import java.util.ArrayList;

/**
 * Grid of photos; while multiSelectMode is on each one carries a delete mark.
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Image image, int position);
    }

    public boolean multiSelectMode = false;
    private Context context;
    private ArrayList<Image> images = new ArrayList<Image>();
    private OnItemClickListener listener;

    public ImageGridAdapter(Context context) {
        this.context = context;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Takes the delete mode from ProjectActivity's toggle and redraws.
     */
    public void refresh() {
        multiSelectMode = ((ProjectActivity) context).toggleOn;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Image image = images.get(position);
        holder.imageView.setImageBitmap(BitmapUtils.decodeSampledFile(image.getPath()));
        holder.deleteMark.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(image, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View deleteMark;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            deleteMark = itemView.findViewById(R.id.delete_mark);
        }
    }
}
