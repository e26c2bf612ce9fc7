package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import write.alltext.onphoto.R;

/**
 * The creations grid: a thumbnail of each file path, loaded by the image loader.
 */
public class CreationAdapter extends BaseAdapter {
    /**
     * Used to inflate new item views.
     */
    private final Context context;
    /**
     * Raw list whose elements must be path strings, since getView casts them.
     */
    private final ArrayList paths;
    private final ImageLoader imageLoader;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, String path);
    }

    public CreationAdapter(Context context, ArrayList paths, ImageLoader imageLoader) {
        this.context = context;
        this.paths = paths;
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. The cast requires the root of item_creation to be an
        // ImageView.
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_creation, parent, false));
        final String path = (String) paths.get(position);
        imageLoader.displayImage("file://" + path, imageView);
        // The listener is replaced on every bind, so a recycled view reports its current position
        // and path, not those of the item it showed before.
        imageView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(position, path);
            }
        });
        return imageView;
    }
}
