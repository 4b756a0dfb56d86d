/*
 * Holds an SMS wait's type and keyword, which are read from its JSON on each call. It also holds
 * the follow-up actions, parsed once from "actions" when it is built.
 */
package payment.lib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mp.lib.model.Action;

/**
 * Waits for an incoming SMS of its type ("mt") holding its keyword; its follow-up actions
 * ("actions") are then queued, each given the message text.
 */
public class WaitingAction extends Action {

    private final List actions = new ArrayList();

    public WaitingAction(JSONObject data) {
        super(data);
        JSONArray list = data.optJSONArray("actions");
        // A missing "actions" array leaves the list empty, so getActionCount returns 0.
        for (int i = 0; list != null && i < list.length(); i++) {
            actions.add(Action.fromJson(list.optJSONObject(i)));
        }
    }

    public String getType() {
        return data.optString("type");
    }

    public String getKeyword() {
        return data.optString("keyword");
    }

    public int getActionCount() {
        return actions.size();
    }

    public Action getAction(int i) {
        return (Action) actions.get(i);
    }
}
