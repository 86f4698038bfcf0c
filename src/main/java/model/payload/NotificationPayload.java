package model.payload;

/**
 * Plain holder filled through setters; the fields have no getters in this class.
 */
public class NotificationPayload {
    private String title, message, url, clientId, imageUrl, time;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
