package velbetor.lib;

import android.content.Context;

public class MyGetRes {
	/** The app's string resource of that name, looked up at run time. */
	public static String GetResStringByName(Context context, String name) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
}
