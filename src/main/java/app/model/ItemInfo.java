/*
 * A mutable holder filled field by field through its setters; only the key, the name and the
 * content can be read back out.
 */
package app.model;

/**
 * A game package offered for sale, as the check-game-packages answer describes it. Its key is
 * the package id and its name the product name.
 */
public class ItemInfo {
    /**
     * Each string stays null and each number stays 0 until its setter is called.
     */
    private String name, description, imageUrl, key, currency, mappingKeyGoogle, content, promotionalText;
    /**
     * Prices, gold amounts and the scale are whole ints, so no fractional amount can be stored.
     */
    private int promotionalPercent, priceGold, priceVcoin, priceUsd, priceVnd, totalGold, moneyScale, packageType, packagePaymentType;

    /**
     * setKey is therefore what sets the package id.
     */
    public String getPackageId() {
        return key;
    }

    /**
     * The product name is the value given to setName.
     */
    public String getProductName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMappingKeyGoogle(String mappingKeyGoogle) {
        this.mappingKeyGoogle = mappingKeyGoogle;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPromotionalText(String promotionalText) {
        this.promotionalText = promotionalText;
    }

    public void setPromotionalPercent(int promotionalPercent) {
        this.promotionalPercent = promotionalPercent;
    }

    public void setPriceGold(int priceGold) {
        this.priceGold = priceGold;
    }

    public void setPriceVcoin(int priceVcoin) {
        this.priceVcoin = priceVcoin;
    }

    public void setPriceUsd(int priceUsd) {
        this.priceUsd = priceUsd;
    }

    public void setPriceVnd(int priceVnd) {
        this.priceVnd = priceVnd;
    }

    public void setTotalGold(int totalGold) {
        this.totalGold = totalGold;
    }

    public void setMoneyScale(int moneyScale) {
        this.moneyScale = moneyScale;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public void setPackagePaymentType(int packagePaymentType) {
        this.packagePaymentType = packagePaymentType;
    }
}
