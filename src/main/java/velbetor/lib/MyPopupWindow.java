package velbetor.lib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/** Shows the view of getView over the middle of parent; w and h are design units. */
public abstract class MyPopupWindow {
	public PopupWindow win;

	public MyPopupWindow(Context context, Velbetor_UI ui, View parent, int w, int h) {
		win = new PopupWindow(getView(ui), (int) (w * ui.scaleW), (int) (h * ui.scaleH), true);
		// a background lets a touch outside close it
		win.setBackgroundDrawable(new ColorDrawable(0));
		win.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public abstract View getView(Velbetor_UI ui);
}
