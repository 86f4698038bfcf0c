/*
 * Holds the text fields of one notification. It has no constructor logic and no getters, only one
 * setter per field.
 */
package model.payload;

public class NotificationPayload {
    /**
     * Every field starts null, and each setter stores its argument as given, with no checking or
     * conversion.
     */
    private String title, message, url, clientId, imageUrl, time;
    private String productName, confirmBody, header, date, username;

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

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setConfirmBody(String confirmBody) {
        this.confirmBody = confirmBody;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
