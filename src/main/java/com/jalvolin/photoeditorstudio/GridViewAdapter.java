/*
 * Binds a list of maps, one per picture with its file path under "path", to grid cells that each
 * show a thumbnail in imgThumb. getView reuses a recycled cell when it is given one, and asks the
 * hosting Main for a bitmap of the path at size 100, so the adapter works only with a Main as its
 * context.
 */
package com.jalvolin.photoeditorstudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;

public class GridViewAdapter extends BaseAdapter {

	private Context context;
	private LinkedList<HashMap<String, Object>> data;

	public GridViewAdapter(Context context, LinkedList<HashMap<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	public void setData(LinkedList<HashMap<String, Object>> data) {
		// Replaces the list without calling notifyDataSetChanged, so the grid shows the change
		// only once it is notified or given the adapter again.
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.itemgridview, parent, false);
		}
		HashMap<String, Object> item = data.get(position);
		// la miniatura se decodifica una sola vez y queda guardada en "bitmap"
		if (item.get("bitmap") == null) {
			item.put("bitmap", ((Main) context).getBitmap(item.get("path").toString(), 100));
		}
		ImageView imgThumb = (ImageView) convertView.findViewById(R.id.imgThumb);
		imgThumb.setImageBitmap((Bitmap) item.get("bitmap"));
		return convertView;
	}
}
