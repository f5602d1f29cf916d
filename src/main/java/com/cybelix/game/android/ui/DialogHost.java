/*
 * Keeps one progress dialog per Context, cached in a static map behind a lock, so callers using
 * the same activity share and reuse it. The show methods create the dialog lazily and update its
 * title, message and cancelable flag. They call show only when it is not already visible. The
 * one-argument variants use the app label as title and are not cancelable. Because the style is
 * fixed at creation, switching between spinner and horizontal goes through changeStyle, which
 * discards the old dialog. removeCache drops a context's entry; until then the map holds a strong
 * reference to that context.
 */
package com.cybelix.game.android.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.cybelix.game.android.AppContext;

import java.util.HashMap;

public class DialogHost
{
    private ProgressDialog  mProgressDialog;
    private final Context mContext;
    
    /**
     * Holds a strong reference to each key context until removeCache is called for it.
     */
    private static final HashMap<Context, DialogHost> DIALOG_HOSTS = new HashMap<Context, DialogHost>();
    private static final Object SYNC_ROOT = new Object();
    
    /**
     * The lock makes concurrent first calls for the same context receive one host; it guards only
     * the map, not the dialog methods.
     */
    public static final DialogHost getDialogHost(Context activity)
    {
        synchronized (SYNC_ROOT)
        {
            if (DIALOG_HOSTS.containsKey(activity))
            {
                return DIALOG_HOSTS.get(activity);
            }
            else
            {
                DialogHost dialogHost = new DialogHost(activity);
                DIALOG_HOSTS.put(activity, dialogHost);
                return dialogHost;
            }
        }
    }
    
    public static final void removeCache(Context context)
    {
        synchronized (SYNC_ROOT)
        {
            DIALOG_HOSTS.remove(context);
        }
    }
    
    private DialogHost(Context context)
    {
        mContext = context;
    }
    
    public void showProgressDialog(CharSequence msg)
    {
        showProgressDialog(AppContext.getInstance().getAppLabel(), msg, false);
    }
    
    public void showProgressDialog(CharSequence title, CharSequence msg, boolean cancelable)
    {
        // An existing dialog keeps its style, so this after showHorizontalProgressDialog still
        // shows a horizontal bar.
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(true);
        }
        
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(cancelable);
        if (!mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }
    }
    
    public void showHorizontalProgressDialog(CharSequence msg)
    {
        showHorizontalProgressDialog(AppContext.getInstance().getAppLabel(), msg, false);
    }
    
    public void showHorizontalProgressDialog(CharSequence title, CharSequence msg, boolean cancelable)
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(mContext);
            // The style is set before the first show; changing it later needs changeStyle.
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(true);
        }
        
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(cancelable);
        if (!mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }
    }
    
    public void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            // The dialog object is kept, so the next show call reuses it with the same style.
            mProgressDialog.dismiss();
        }
    }
    
    public void changeStyle(int newStyle, int newMsgId)
    {
        dismissProgressDialog();
        // Clearing the field forces the show methods below to build a new dialog in the requested
        // style.
        mProgressDialog = null;
        
        // A style other than spinner or horizontal leaves no dialog at all after the old one was
        // dismissed.
        switch (newStyle)
        {
            case ProgressDialog.STYLE_SPINNER:
                showProgressDialog(mContext.getText(newMsgId));
                break;
            case ProgressDialog.STYLE_HORIZONTAL:
                showHorizontalProgressDialog(mContext.getText(newMsgId));
                break;
        }
    }
    
    /**
     * Always builds a fresh dialog without a title and with the default cancelable setting,
     * replacing any earlier one.
     */
    public void showProgressDialog(int resId)
    {
        dismissProgressDialog();
        
        ProgressDialog dlg = new ProgressDialog(mContext);
        dlg.setIndeterminate(true);
        dlg.setMessage(mContext.getText(resId));
        dlg.show();
        
        mProgressDialog = dlg;
    }
    
    public ProgressDialog getProgressDialog()
    {
        return mProgressDialog;
    }
}
