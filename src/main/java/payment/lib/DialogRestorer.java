/*
 * Maps the type tag stored in a dialog Bundle to the matching DialogBase subclass constructor:
 * "DCB" becomes ActionDialogBuilder and "CC" becomes PaymentDialog.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;

import mp.lib.model.ActionQueue;

/**
 * Rebuilds the dialog that DialogBase.toBundle wrote, by the type it wrote under
 * "com.fortumo.android.key.ATYPE".
 */
public class DialogRestorer {

    public static DialogBase restore(Context context, ActionQueue service, Bundle bundle) {
        String type = bundle.getString("com.fortumo.android.key.ATYPE");
        if ("DCB".equals(type)) {
            return new ActionDialogBuilder(bundle);
        }
        if ("CC".equals(type)) {
            return new PaymentDialog(bundle);
        }
        // A missing or unknown type is logged and gives null, which callers must handle.
        Logger.Errors.log("DialogRestorer.restore : can't restore dialog of type " + type);
        return null;
    }
}
