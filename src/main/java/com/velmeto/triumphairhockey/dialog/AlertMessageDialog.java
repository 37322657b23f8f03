/*
 * Shows a small message popup with a close icon that dismisses it. The popup neither dims nor
 * blocks the screen behind it, so touches outside it reach the window underneath. The constructor
 * sets the layout before looking up its views, and that order is required.
 */
package com.velmeto.triumphairhockey.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeto.triumphairhockey.R;
import com.velmeto.triumphairhockey.utils.LOG;

public class AlertMessageDialog extends PopupDialog implements DialogInterface.OnDismissListener {
    private Context mContext;

    public static final String TAG = "AlertMessageDialog";

    private ImageView mImgClose;
    private TextView mTxtAlertMessage;

    public AlertMessageDialog(Context context, String message) {
        super(context);
        mContext = context;

        // The findViewById calls below search this layout, so it must be set first or they find
        // nothing.
        setContentView(R.layout.dialog_alert_message);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        // Touches outside the popup go to the windows behind it instead of being consumed here.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        mImgClose = (ImageView)findViewById(R.id.img_close);
        mTxtAlertMessage = (TextView)findViewById(R.id.txt_alert_message);
        mImgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertMessageDialog.this.dismiss();
            }
        });

        mTxtAlertMessage.setText(message);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LOG.D(TAG, "onDismiss");
    }

    /**
     * Logs each registration, then passes the listener to the superclass unchanged.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        LOG.D(TAG, "setOnDismissListener ");

        super.setOnDismissListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logs every touch and returns the superclass result as is.
        LOG.D(TAG, "onTouchEvent event = " + event);
        return super.onTouchEvent(event);
    }
}
