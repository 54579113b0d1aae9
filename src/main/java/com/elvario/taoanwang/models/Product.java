package com.elvario.taoanwang.models;

/**
 * Sellable product; prices in cents, discountPrice null when there is no discount.
 */
public class Product {
    private String url;
    private String name;
    private int volumeOfBusiness;
    private long price;
    private Long discountPrice;
    private boolean checked;

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public int getVolumeOfBusiness() {
        return volumeOfBusiness;
    }

    public long getPrice() {
        return price;
    }

    public Long getDiscountPrice() {
        return discountPrice;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
