/*
 * Holds one account's session data as a serializable bean: identifiers, tokens, status, balance,
 * language and contact fields, each with a plain getter and setter. Nothing is validated or
 * derived except the language. It is stored as a Language object but read back as its code string,
 * with a fixed fallback when unset.
 */
package com.dorbetor.intecom.vtc.common;

import java.io.Serializable;

import app.core.Language;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape. Adding, removing or
 * changing members changes that value, and instances serialized before the change then fail to
 * deserialize.
 */
public class UserModel implements Serializable {

    /**
     * Kept as the object rather than its code; getLanguage is the only place it is turned into a
     * string.
     */
    private Language language;
    /**
     * This field and vcoinBalance stay 0 until their setters run, and the class puts no range on
     * either.
     */
    private int userStatus;

    private int vcoinBalance;

    private String accountId;
    private String accountName;

    private String accessToken;
    private String billingAccessToken;
    /**
     * Kept as the raw string it was set with; nothing here parses or compares it.
     */
    private String expiration;
    private String gameVersion;

    private String email;
    private String avatarUrl;
    private String mobile;


    public String getAccountId() {
        return accountId;
    }
    public int getVcoinBalance() {
        return vcoinBalance;
    }
    public int getUserStatus() {
        return userStatus;
    }
    /**
     * Returns "vi" while language is null, that is before setLanguage runs or after
     * setLanguage(null); otherwise it returns whatever the Language object reports as its code.
     */
    public String getLanguage() {
        return language == null ? "vi" : language.getCode();
    }
    public String getAccessToken() {
        return accessToken;
    }
    public String getBillingAccessToken() {
        return billingAccessToken;
    }
    public String getExpiration() {
        return expiration;
    }
    public String getGameVersion() {
        return gameVersion;
    }
    public String getAccountName() {
        return accountName;
    }
    public String getEmail() {
        return email;
    }
    public String getAvatarUrl() {
        return avatarUrl;
    }
    public String getMobile() {
        return mobile;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
    public void setVcoinBalance(int vcoinBalance) {
        this.vcoinBalance = vcoinBalance;
    }
    public void setBillingAccessToken(String billingAccessToken) {
        this.billingAccessToken = billingAccessToken;
    }
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
    /**
     * Accepts null, which sends getLanguage back to its "vi" fallback.
     */
    public void setLanguage(Language language) {
        this.language = language;
    }
    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
