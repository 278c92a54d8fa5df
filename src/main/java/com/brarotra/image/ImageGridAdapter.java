/*
 * Supplies the grid cells for the current page of paths. Each cell is an ImageView that shows a
 * thumbnail from ImageCache and is tagged with its path, and one shared click listener reads that
 * tag. setDataSource only swaps the list, so callers follow it with notifyDataSetChanged.
 */
package com.brarotra.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
	
	private Context con;
	private View.OnClickListener listener;
	private ArrayList<String> dataSource;
	
	public ImageGridAdapter(Context c, View.OnClickListener listener)
	{
		con = c;
		this.listener = listener;
	}

	
	@Override
	public int getCount() {
		// A null source counts as zero items, so the grid stays empty until setDataSource is
		// called.
		if (dataSource != null)
		    return dataSource.size();
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (dataSource == null || position < 0 || position >= dataSource.size()) {
			return null;
		}
		return dataSource.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// The listener is attached only when a view is first created; reused views keep it.
		if (imageView == null) {
			imageView = new ImageView(con);
			imageView.setOnClickListener(listener);
		}
		// An out-of-range position returns the view without changing its image or tag.
		if (dataSource == null || position < 0 || position >= dataSource.size()) {
			return imageView;
		}
		String path = dataSource.get(position);
		// The decode runs synchronously, and a path seen before reuses the cached bitmap. An
		// unreadable file gives null, which clears the image.
		imageView.setImageBitmap(ImageCache.getImageFromPath(path));
		imageView.setTag(path);
		return imageView;
	}


	public void setDataSource(ArrayList<String> data) {
		dataSource = data;
	}
}
