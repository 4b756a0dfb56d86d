/*
 * Base type for actions that block the processing thread; it only passes the action's JSON data to
 * Action.
 */
package payment.lib;

import org.json.JSONObject;

import mp.lib.model.Action;

/**
 * An action that holds the processor's thread while it waits for something outside it (the user,
 * or time). The processor suspends its payment timeout meanwhile.
 */
public abstract class ThreadBlockingAction extends Action {

    protected ThreadBlockingAction(JSONObject data) {
        super(data);
    }
}
