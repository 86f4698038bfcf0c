/*
 * Reports the outcome of an action request: success with its response, or failure with an error
 * code.
 */
package callbacks;

import model.types.ActionType;

public interface ActionCallback {
    void onPostExecuteSuccess(ActionType actionType, String info, String response);
    void onPostExecuteError(ActionType actionType, String errorCode, String message, String info, String response);
}
