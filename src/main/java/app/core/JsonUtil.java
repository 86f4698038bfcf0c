package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * The message text of a server answer: its "message" field, else its "description", else "".
     * Text that is not a JSON object is returned as it is.
     */
    public static String getMessage(String response) {
        if (response == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(response);
            String message = json.optString("message");
            return message.isEmpty() ? json.optString("description") : message;
        } catch (JSONException e) {
            return response;
        }
    }
}
