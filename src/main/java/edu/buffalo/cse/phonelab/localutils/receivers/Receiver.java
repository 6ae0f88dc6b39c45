/*
 * Abstract base for broadcast receivers that ReceiverService registers at runtime; each subclass
 * supplies the IntentFilter to register with and needs a constructor taking a Context.
 */
package edu.buffalo.cse.phonelab.localutils.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.WakefulBroadcastReceiver;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

public abstract class Receiver extends WakefulBroadcastReceiver {
    private static String TAG = LocalUtils.getTag(Receiver.class);

    private Context mContext = null;

    public Receiver() {
        super();

    }

    public Receiver(Context c) {
        super();
        mContext = c;
    }

    public abstract IntentFilter getIntentFilter();

}
