/*
 * Holds one purchasable product's display and price data: a type, title, description, product id,
 * subscription and free-trial period strings, a price string with a numeric price amount, a
 * promotion price as both string and number, a promotion end string and a link. A no-argument
 * constructor and three argument constructors fill different subsets of these fields. Getters and
 * setters read and replace each field without checks. Both numeric amounts stay 0.0 whenever the
 * constructor used does not take them.
 */
package com.norrino.CalTrackerApp.model;

public class SKU {
    /**
     * Leaves every String null and both amounts at 0.0, so all fields must then be filled through
     * setters.
     */
    public SKU() {
    }

    /**
     * price holds display text and priceAmount holds a number. They are stored independently, and
     * nothing here keeps them in step.
     */
    private String title, description, productId, subscriptionPeriod, freeTrialPeriod, price;
    private double priceAmount;

    private String type, promotionPrice, promotionEnd, link;

    /**
     * Like priceAmount, this number is separate from its string form promotionPrice, and nothing
     * here keeps the two in step.
     */
    private double promotionPriceAmount;


    /**
     * Fills every field except link, which stays null.
     */
    public SKU(String type, String title, String description, String productId, String subscriptionPeriod, String freeTrialPeriod, String price, double priceAmount, String promotionPrice, double promotionPriceAmount, String promotionEnd) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.productId = productId;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
        this.price = price;
        this.priceAmount = priceAmount;
        this.promotionPrice = promotionPrice;
        this.promotionPriceAmount = promotionPriceAmount;
        this.promotionEnd = promotionEnd;
    }

    /**
     * Takes prices only as strings, so priceAmount and promotionPriceAmount stay 0.0. Among the
     * constructors, only this one sets link.
     */
    public SKU(String type, String title, String description, String productId, String subscriptionPeriod, String freeTrialPeriod, String price, String promotionPrice, String promotionEnd, String link) {
        this.title = title;
        this.description = description;
        this.productId = productId;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
        this.price = price;
        this.promotionPrice = promotionPrice;
        this.promotionEnd = promotionEnd;
        this.link = link;
    }

    /**
     * Sets only the base price fields. The promotion strings and link stay null, and
     * promotionPriceAmount stays 0.0.
     */
    public SKU(String type, String title, String description, String productId, String subscriptionPeriod, String freeTrialPeriod, String price, double priceAmount) {
        this.title = title;
        this.description = description;
        this.productId = productId;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
        this.price = price;
        this.priceAmount = priceAmount;
    }

    public double getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(double priceAmount) {
        this.priceAmount = priceAmount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public void setFreeTrialPeriod(String freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPromotionPrice() {
        return promotionPrice;
    }

    public void setPromotionPrice(String promotionPrice) {
        this.promotionPrice = promotionPrice;
    }

    /**
     * Returns 0.0 unless the 11-argument constructor or the setter supplied a value, so a result
     * of 0.0 does not by itself show whether a promotion amount was ever given.
     */
    public double getPromotionPriceAmount() {
        return promotionPriceAmount;
    }

    public void setPromotionPriceAmount(double promotionPriceAmount) {
        this.promotionPriceAmount = promotionPriceAmount;
    }

    public String getPromotionEnd() {
        return promotionEnd;
    }

    public void setPromotionEnd(String promotionEnd) {
        this.promotionEnd = promotionEnd;
    }

    /**
     * Returns null unless the 10-argument constructor or setLink gave it a value.
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
