package mobilepay;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import payment.lib.Logger;

/**
 * Reacts to the service binding. A binder of type MpService.ServiceBinder gets its service stored
 * on the activity. The activity's display string is passed as display params, or null when there
 * is none, and the activity is linked to the service. A fetch thread starts only when no service
 * data is loaded and no fetch is under way. Binders of any other type are ignored.
 */
class ServiceBindingListener implements ServiceConnection {

    public final MpActivity activity;

    public ServiceBindingListener(MpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (service instanceof MpService.ServiceBinder) {
            Logger.logger.debug("Service bound");

            MpActivity.setMpService(activity, ((MpService.ServiceBinder) service).getService());
            if (MpActivity.getDisplayString(activity) != null) {
                Map<String, String> extra = new HashMap<String, String>();
                extra.put("display_string", MpActivity.getDisplayString(activity));
                MpActivity.getMpService(activity).setDisplayParams(extra);
            } else {
                MpActivity.getMpService(activity).setDisplayParams(null);
            }
            MpActivity.getMpService(activity).setActivity(activity);
            // Either a loaded service or a fetch already in progress skips the thread, so at most
            // one fetch thread starts per missing service.
            if (MpActivity.getService(activity) == null) {
                if (!MpActivity.isFetching(activity)) {
                    new Thread(new ServiceFetchRunnable(this)).start();
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // do nothing
    }
}
