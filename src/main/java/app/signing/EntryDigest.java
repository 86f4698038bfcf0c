/*
 * Pairs an APK entry's name with its hex SHA-256 digest, for ApkHasher's dex hash list.
 */
package app.signing;

public class EntryDigest {
    public String digest;
    public String name;

    public EntryDigest(String type, String hash) {
        this.name = type;
        this.digest = hash;
    }

    public String getDigest() {
        return this.digest;
    }

    public String getName() {
        return this.name;
    }
}
