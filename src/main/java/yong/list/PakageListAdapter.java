/*
 * Binds PackageData items to rows of the given layout, reusing recycled rows through a ViewHolder
 * kept in each row's tag, and shows an item's isCheck flag through the row background.
 */
package yong.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import yong.Shake.R;
import yong.data.PackageData;
import yong.data.ViewHolder;

/**
 * Shows each app of the list with its icon and name. A ticked row gets the gray background.
 */
public class PakageListAdapter extends ArrayAdapter<PackageData> {

	private LayoutInflater inflater;
	private int layout;

	/**
	 * The layout id goes to ArrayAdapter and is also kept for inflating rows here; the list is the
	 * adapter's backing data.
	 */
	public PakageListAdapter(Context context, int layout, ArrayList<PackageData> list) {
		super(context, layout, list);
		this.layout = layout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and searched for its two views; a recycled row reuses the
		// holder in its tag, so every row this adapter makes must carry one.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.textview);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		PackageData packageData = getItem(position);
		holder.textView.setText(packageData.name);
		holder.imageView.setImageDrawable(packageData.icon);
		// Both cases set a background, so a recycled row never keeps the shade of the item it
		// showed before.
		convertView.setBackgroundResource(packageData.isCheck ? R.drawable.round_corner_gray : R.drawable.round_corner_black);
		return convertView;
	}
}
