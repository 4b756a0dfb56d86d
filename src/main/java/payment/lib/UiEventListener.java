/*
 * Defines the callbacks a dialog uses to hand on user actions and events, plus a source for an
 * encryptor.
 */
package payment.lib;

import mp.lib.model.Action;

/**
 * Receives what the user does in a dialog: the actions to run and the events ("fortumo:..." and
 * web addresses) to handle.
 */
public interface UiEventListener {

    crypto.Encryptor getEncryptor();

    void onAction(Action action);

    void onEvent(String event);
}
