/*
 * Builds list or grid cells for an AdapterView while reusing recycled cells. getView inflates the
 * layout only when no recycled view is handed in, then keeps a ViewHolder in the view's tag so
 * later calls skip both inflation and findViewById. The subclass fills the holder in myView_create
 * and rebinds it in myView_setting; the item count still has to come from the subclass.
 */
package velbetor.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Each cell is the inflated layout. Its views are made once by myView_create and bound to a
 * position by myView_setting each time the cell is shown.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
	public static class ViewHolder {
		public FrameLayout main;
		public View[] v;
	}

	private Context context;
	private int layout, id;

	public MyBaseAdapter(Context context, int layout, int id) {
		this.context = context;
		this.layout = layout;
		this.id = id;
	}

	public abstract void myView_create(ViewHolder holder, int position);

	public abstract void myView_setting(ViewHolder holder, int position);

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
			holder = new ViewHolder();
			// The id must name a FrameLayout inside the inflated layout, or the cast fails.
			holder.main = (FrameLayout) convertView.findViewById(id);
			myView_create(holder, position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs for fresh and recycled cells alike, so it must set every field a position can
		// change.
		myView_setting(holder, position);
		return convertView;
	}
}
