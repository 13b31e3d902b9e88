package yong.data;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View Holder class for Adapter 
 */
public class ViewHolder {
	/**
	 * Holds the text and icon views of one row.
	 */
	public TextView textView;
	public ImageView imageView;
}
