/*
 * Blocking payment step that turns its JSON "fields" into an ActionDialogBuilder form and shows it
 * through the listener. It waits on the processor thread for the user's values, merges them over
 * the request built from the payment, and posts the result to the server. The server's answer then
 * updates the payment. It must run on a thread that may block, never on the UI thread.
 */
package payment.lib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import mp.lib.model.ActionQueue;
import mp.lib.model.Payment;
import mp.lib.model.ProcessorListener;

/**
 * Asks the user for values with a form built from its "fields" and sends them to the billing
 * server. Each field has a "kind": "text" (a line of text), "input" (a text field) or "checkbox";
 * its other keys are the arguments of the ActionDialogBuilder.Builder method of that kind.
 */
public class BlockingAction extends ThreadBlockingAction {

    public BlockingAction(JSONObject data) {
        super(data);
    }

    /**
     * Missing submit or cancel texts pass null to the builder, and fields of any other kind are
     * skipped without error.
     */
    ActionDialogBuilder buildForm() {
        ActionDialogBuilder.Builder builder = new ActionDialogBuilder.Builder();
        builder.setSubmitText(data.optString("submit_text", null));
        builder.setCancelText(data.optString("cancel_text", null));
        JSONArray fields = data.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            String kind = f.optString("kind");
            if ("text".equals(kind)) {
                builder.addText(f.optString("text"));
            } else if ("input".equals(kind)) {
                // Unset keys fall back to null strings, 0 for expected, true for enabled and false
                // for remember.
                builder.addInput(f.optString("input_type", null), f.optString("hint_label", null), f.optString("input_value", null),
                        f.optString("default_value", null), f.optString("error_label", null), f.optInt("expected"),
                        f.optBoolean("enabled", true), f.optBoolean("remember"));
            } else if ("checkbox".equals(kind)) {
                builder.addCheckBox(f.optString("label"), f.optString("param_name"), f.optBoolean("checked"),
                        f.optInt("expected"), f.optString("error_label", null), f.optBoolean("remember"));
            }
        }
        return builder.build();
    }

    /**
     * Shows the form through the listener, waits for the values and sends them; a dismissed form
     * ends the payment's actions.
     */
    @Override
    public void execute(ActionQueue queue, Payment payment, Map params, ProcessorListener listener) throws ServiceException {
        Map values;
        try {
            // Blocks until the user sends the form or dismisses it.
            values = listener.requestInput(buildForm());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers higher up still see it, and the
            // interruption is then handled like a dismissed form.
            Thread.currentThread().interrupt();
            values = null;
        }
        if (values == null) {
            throw new ServiceException(true, -5, "The form was dismissed.");
        }
        Map request = buildRequest(payment, params);
        // User values go in last, so a value with the same name as a request parameter replaces
        // it.
        request.putAll(values);
        // Without a "path" the request goes to "action".
        JSONObject answer = post(queue, data.optString("path", "action"), request);
        // A null payment still gets the post, but the answer is discarded.
        if (payment != null) {
            payment.update(answer);
        }
    }
}
