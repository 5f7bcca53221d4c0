/*
 * Runs a load that a subclass supplies on a background thread, behind a cancellable spinner
 * dialog, and reports each stage to the subclass as an integer status code. Construction starts
 * the work at once. callStatus first receives LOAD_INIT and LOAD_START through the handler. Once
 * callLoading returns, a posted task checks the network and maps the returned code either to
 * LOAD_OK plus callBack, or to a warning dialog plus LOAD_ERR; LOAD_FINISH comes last. Warning
 * texts are looked up by resource name in the app's own package, and checkNetwork can also be used
 * on its own.
 */
package velbetor.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

public abstract class LoadUrl {
    public static final boolean STATUS_NOTHING = false;
    public static final boolean STATUS_LOADING = true;
    public static final int LOAD_INIT = 0;
    public static final int LOAD_START = 1;
    public static final int LOAD_OK = 3;
    public static final int LOAD_ERR = 4;
    public static final int LOAD_FINISH = 5;
    public static final int NETWORK_ERR = 6;
    public String feedUrl;
    public Context oContext;
    private boolean checkNetwork_f = true;
    private Loading loading;
    public ProgressDialog popupDialog;
    Message msg = new Message();
    public int loading_result;

    /**
     * Binds to the looper of the thread that builds the object, so the object must be built on a
     * thread that has one, normally the UI thread; every callStatus that comes through this
     * handler runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            callStatus(msg.what);
            super.handleMessage(msg);
        }
    };

    /**
     * A public second handler that forwards the what code of any message to callStatus in the same
     * way.
     */
    public Handler hh = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            callStatus(msg.what);
            super.handleMessage(msg);
        }
    };

    /**
     * MsgID is a string resource id for the dialog text; the load starts before this constructor
     * returns.
     */
    public LoadUrl(Context context, String uri, int MsgID, boolean checkNetwork_f) {
        this.oContext = context;
        this.feedUrl = uri;
        this.checkNetwork_f = checkNetwork_f;
        startLoadUrl(MsgID);
    }

    /**
     * Same as above, but with the default dialog text.
     */
    public LoadUrl(Context context, String uri, boolean checkNetwork_f) {
        this.oContext = context;
        this.feedUrl = uri;
        this.checkNetwork_f = checkNetwork_f;
        startLoadUrl(0);
    }

    private void startLoadUrl(int MsgID) {
        popupDialog = new ProgressDialog(oContext);
        popupDialog.setCancelable(true);
        // A MsgID of zero or less falls back to the string looked up under the name tarnsmitting.
        if (MsgID > 0)
            popupDialog.setMessage(oContext.getResources().getString(MsgID));
        else
            popupDialog.setMessage(MyGetRes.GetResStringByName(oContext, "tarnsmitting"));
        popupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // This is queued rather than called directly, so callStatus(LOAD_INIT) runs on the
        // handler's thread after the dialog is shown.
        handler.sendEmptyMessage(LOAD_INIT);
        popupDialog.show();
        loading = new Loading();
        loading.start();
    }

    private class Loading extends Thread {
        @Override
        public void run() {
            try {
                // Stages arrive in queue order: LOAD_START first, then the result task posted
                // below, then LOAD_FINISH from the finally block.
                handler.sendEmptyMessage(LOAD_START);
                loading_result = callLoading();
                Thread.sleep(200);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With checking on, a missing network overrides any result: the no_network
                        // dialog is shown, and neither LOAD_OK nor LOAD_ERR is reported.
                        if (checkNetwork_f && !checkNetwork(oContext)) {
                            ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("no_network","string",oContext.getPackageName())));
                        } else if (loading_result == 0 || loading_result == 200) {
                            // Called here, not queued, so it comes before LOAD_FINISH.
                            callStatus(LOAD_OK);
                            // callBack runs only for results 0 and 200, and only after
                            // callStatus(LOAD_OK).
                            callBack();
                        } else {

                            // Codes 100 to 505 get a dialog: 401, 404 and 400 have their own
                            // texts, and any other code, such as 500, shows server_error. Codes of
                            // 506 and above go to callHandlerError, and other values, such as -1
                            // or 50, get no message. All of these cases end in LOAD_ERR.
                            if (loading_result >= 100 && loading_result <= 505) {

                                if (loading_result != 200) {

                                    if (loading_result == 401) {
                                        ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("no_account","string", oContext.getPackageName())));
                                    } else if (loading_result == 404) {
                                        ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("http_not_found","string", oContext.getPackageName())));
                                    } else if (loading_result == 400) {
                                        ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("http_bad_request","string", oContext.getPackageName())));
                                    } else {
                                        ShowMsgDialog(oContext.getResources().getString(oContext.getResources().getIdentifier("server_error","string", oContext.getPackageName())));
                                    }

                                }

                            } else if (loading_result >= 506)
                                callHandlerError(loading_result);

                            callStatus(LOAD_ERR);
                        }
                    }
                });

            } catch (Exception e) {
                // An exception from callLoading skips the result task, so only LOAD_ERR and then
                // LOAD_FINISH are reported, and callBack is not called.
                e.printStackTrace();
                handler.sendEmptyMessage(LOAD_ERR);
            } finally {
                LoadUrl.this.handler.sendEmptyMessage(LOAD_FINISH);
                // The dialog is dismissed here whether or not callLoading threw.
                popupDialog.dismiss();
            }


        }
    }


    /**
     * Hook for results of 506 and above; the default does nothing, and the caller does not read
     * the returned value.
     */
    public boolean callHandlerError(int errorCode) {
        return false;
    }

    /**
     * Runs on the background thread; returning 0 or 200 counts as success, and any other value is
     * handled by the error mapping above.
     */
    public abstract int callLoading();

    /**
     * Receives the stage codes on the handler's thread.
     */
    public abstract void callStatus(int status);

    public abstract void callBack();

    /**
     * Each getIdentifier lookup returns 0 when the named string is missing, and getString then
     * throws Resources.NotFoundException.
     */
    private void ShowMsgDialog(final String Msg) {

        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(oContext);
        MyAlertDialog.setTitle(oContext.getResources().getString(oContext.getResources().getIdentifier("warning","string",oContext.getPackageName())));
        MyAlertDialog.setMessage(Msg);
        MyAlertDialog.setCancelable(true);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                // Only the no_network dialog, matched by its text with case ignored, reports
                // NETWORK_ERR when confirmed; the other warnings close without further effect.
                if (Msg.equalsIgnoreCase(oContext.getResources().getString(oContext.getResources().getIdentifier("no_network","string",oContext.getPackageName())))) {
                    handler.sendEmptyMessage(NETWORK_ERR);

                }
            }
        };

        MyAlertDialog.setNeutralButton(oContext.getResources().getString(oContext.getResources().getIdentifier("confirm","string",oContext.getPackageName())), OkClick);
        MyAlertDialog.show();
    }

    /**
     * 检查网络链接状态
     *
     * @param context
     * @return conn = true 已经连接，conn = false 没有连接
     */
    public static final boolean checkNetwork(Context context) {
        boolean conn = false;
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which leaves the result
        // false.
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info != null) {
            int netType = info.getType();
            // Only Wi-Fi and non-roaming mobile can count as connected; any other type, such as
            // Ethernet, gives false.
            if (netType == ConnectivityManager.TYPE_WIFI) {
                //判断网络连接是否已经连接
                conn = info.isConnected();
            } else if (netType == ConnectivityManager.TYPE_MOBILE && !info.isRoaming()) {
                //当前使用2G/3G/4G网络，漫游时视为没有连接
                //判断网络连接是否已经连接
                conn = info.isConnected();
            }
        }
        return conn;

    }

    /**
     * Until callLoading returns, this reports the field's default value of 0, which is also a
     * success code.
     */
    public int getLoadingResult() {
        return this.loading_result;
    }
}
