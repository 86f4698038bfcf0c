package callbacks;

import model.types.ActionType;

/**
 * Completion callback for a request, reporting its action type and result strings.
 */
public interface ActionCallback {
    void onPostExecuteSuccess(ActionType actionType, String message,String subMessage);
    void onPostExecuteError(ActionType actionType, String message, String errCode, String errorMessage,String subErrorCode);
}
