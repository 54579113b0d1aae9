/*
 * Holds a single productCategoryNo string. The no-argument constructor leaves it null, and the
 * other sets it directly.
 */
package com.elvario.taoanwang.models;

public class UploadLocker {
    private String productCategoryNo;

    public UploadLocker() {
    }

    public UploadLocker(String productCategoryNo) {
        this.productCategoryNo = productCategoryNo;
    }

    public String getProductCategoryNo() {
        return productCategoryNo;
    }

    public void setProductCategoryNo(String productCategoryNo) {
        this.productCategoryNo = productCategoryNo;
    }
}
