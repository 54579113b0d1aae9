/*
 * Holds one order's data as mutable fields behind plain getters and setters, and lets the object
 * be flattened into an Android Parcel and rebuilt from one. writeToParcel writes all 37 fields in
 * a fixed sequence, and the protected Parcel constructor reads them back in that same sequence.
 * The two lists together form one format and must change together. CREATOR connects that
 * constructor to Android's Parcelable mechanism, which calls it when an OrderItem is unpacked from
 * a Bundle or Intent.
 */
package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Nothing here checks or links field values: each setter stores what it is given, strings may be
 * null, and no setter recomputes any other field.
 */
public class OrderItem implements Parcelable{
    // 订单id
    private int id;
    // 订单编号
    private String no;
    // 订单类型
    private String type;
    // 用户 ID
    private int userId;
    // 客户姓名
    private String customerName;
    // 客户手机号
    private String customerTelephone;

    /**
     * These accessors sit above their field, but in the Parcel the value travels seventh, right
     * after customerTelephone, because wire order follows writeToParcel rather than declaration
     * order.
     */
    public String getCustomerComments() {
        return customerComments;
    }

    public void setCustomerComments(String customerComments) {
        this.customerComments = customerComments;
    }

    // 客户留下的备注
    private String customerComments;
    // 上门预约时间
    private String onsiteBookingTime;
    // 客户地址所在区
    private String district;
    // 客户详细地址
    private String address;
    // 用户地点纬度
    private double lat;
    // 用户地点经度
    private double lng;
    // 上门费
    private long onsitePrice;
    // 设定的上门费
    private long onsiteSetPrice;
    // 服务费
    private long servicePrice;
    // 设定的服务费
    private long serviceSetPrice;
    // 总费用
    private long totalPrice;
    // 设定的总费用
    private long totalSetPrice;

    // 是否已经支付上门费
    private boolean isOnsitePricePaid;
    // 已支付费用
    private long paidPrice;
    // 状态
    private String state;
    // 状态描述
    private String stateDesc;
    // 分配时间
    private String assignTimestamp;
    // 创建时间
    private String createdTime;

    // 二级服务分类编号
    private String productCategoryNo;
    // 二级服务分类名称
    private String productCategory;
    // 服务分类图标
    private String productCategoryIconUrl;
    // 一级服务分类编号
    private String productParentCategoryNo;
    // 一级服务分类名称
    private String productParentCategory;
    // 工单所属分类大类
    private String categoryType;
    // 派单人
    private String createdByName;

    // 第一张图片信息
    private String image1Url;
    // 第二张图片信息
    private String image2Url;
    // 第三张图片信息
    private String image3Url;
    // 第四张图片信息
    private String image4Url;
    // 第五张图片信息
    private String image5Url;

    // 工单类型
    private int businessType;

    /**
     * Leaves every field at its Java default until a setter runs: ids, prices and businessType
     * read 0, lat and lng 0.0, isOnsitePricePaid false, and every string null.
     */
    public OrderItem() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerTelephone() {
        return customerTelephone;
    }

    public void setCustomerTelephone(String customerTelephone) {
        this.customerTelephone = customerTelephone;
    }

    public String getOnsiteBookingTime() {
        return onsiteBookingTime;
    }

    public void setOnsiteBookingTime(String onsiteBookingTime) {
        this.onsiteBookingTime = onsiteBookingTime;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Both lat and lng default to 0.0, so an item whose location was never set reads as the point
     * 0.0, 0.0 rather than as missing.
     */
    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getProductCategoryNo() {
        return productCategoryNo;
    }

    public void setProductCategoryNo(String productCategoryNo) {
        this.productCategoryNo = productCategoryNo;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    /**
     * The six price fields are independent longs, and each Set variant is stored apart from its
     * plain counterpart; neither setter touches the other.
     */
    public long getOnsitePrice() {
        return onsitePrice;
    }

    public void setOnsitePrice(long onsitePrice) {
        this.onsitePrice = onsitePrice;
    }

    public long getOnsiteSetPrice() {
        return onsiteSetPrice;
    }

    public void setOnsiteSetPrice(long onsiteSetPrice) {
        this.onsiteSetPrice = onsiteSetPrice;
    }

    public long getServicePrice() {
        return servicePrice;
    }

    public void setServicePrice(long servicePrice) {
        this.servicePrice = servicePrice;
    }

    public long getServiceSetPrice() {
        return serviceSetPrice;
    }

    public void setServiceSetPrice(long serviceSetPrice) {
        this.serviceSetPrice = serviceSetPrice;
    }

    public long getTotalPrice() {
        return totalPrice;
    }

    /**
     * Stores the value as given. For example, onsitePrice 50 and servicePrice 200 leave totalPrice
     * at whatever was last set, not 250.
     */
    public void setTotalPrice(long totalPrice) {
        this.totalPrice = totalPrice;
    }

    public long getTotalSetPrice() {
        return totalSetPrice;
    }

    public void setTotalSetPrice(long totalSetPrice) {
        this.totalSetPrice = totalSetPrice;
    }

    public boolean isOnsitePricePaid() {
        return isOnsitePricePaid;
    }

    public void setOnsitePricePaid(boolean onsitePricePaid) {
        isOnsitePricePaid = onsitePricePaid;
    }

    public long getPaidPrice() {
        return paidPrice;
    }

    /**
     * paidPrice is tracked apart from isOnsitePricePaid, and neither setter updates the other.
     */
    public void setPaidPrice(long paidPrice) {
        this.paidPrice = paidPrice;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateDesc() {
        return stateDesc;
    }

    public void setStateDesc(String stateDesc) {
        this.stateDesc = stateDesc;
    }

    public String getAssignTimestamp() {
        return assignTimestamp;
    }

    public void setAssignTimestamp(String assignTimestamp) {
        this.assignTimestamp = assignTimestamp;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getProductCategoryIconUrl() {
        return productCategoryIconUrl;
    }

    public void setProductCategoryIconUrl(String productCategoryIconUrl) {
        this.productCategoryIconUrl = productCategoryIconUrl;
    }

    public String getProductParentCategoryNo() {
        return productParentCategoryNo;
    }

    public void setProductParentCategoryNo(String productParentCategoryNo) {
        this.productParentCategoryNo = productParentCategoryNo;
    }

    public String getProductParentCategory() {
        return productParentCategory;
    }

    public void setProductParentCategory(String productParentCategory) {
        this.productParentCategory = productParentCategory;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public String getImage1Url() {
        return image1Url;
    }

    public void setImage1Url(String image1Url) {
        this.image1Url = image1Url;
    }

    public String getImage2Url() {
        return image2Url;
    }

    public void setImage2Url(String image2Url) {
        this.image2Url = image2Url;
    }

    public String getImage3Url() {
        return image3Url;
    }

    public void setImage3Url(String image3Url) {
        this.image3Url = image3Url;
    }

    public String getImage4Url() {
        return image4Url;
    }

    public void setImage4Url(String image4Url) {
        this.image4Url = image4Url;
    }

    public String getImage5Url() {
        return image5Url;
    }

    public void setImage5Url(String image5Url) {
        this.image5Url = image5Url;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    /**
     * Returning 0 declares that the Parcel holds no file descriptors, which matches writeToParcel
     * writing only primitives and strings.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // writeString accepts null and readString hands it back as null, so unset strings survive
        // the round trip.
        dest.writeString(this.no);
        dest.writeString(this.type);
        dest.writeInt(this.userId);
        dest.writeString(this.customerName);
        dest.writeString(this.customerTelephone);
        dest.writeString(this.customerComments);
        dest.writeString(this.onsiteBookingTime);
        dest.writeString(this.district);
        dest.writeString(this.address);
        // Coordinates go out as doubles, so the reader must call readDouble at these same two
        // positions.
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeLong(this.onsitePrice);
        dest.writeLong(this.onsiteSetPrice);
        dest.writeLong(this.servicePrice);
        dest.writeLong(this.serviceSetPrice);
        dest.writeLong(this.totalPrice);
        dest.writeLong(this.totalSetPrice);
        // The boolean is packed as one byte, 1 for true and 0 for false.
        dest.writeByte(this.isOnsitePricePaid ? (byte) 1 : (byte) 0);
        dest.writeLong(this.paidPrice);
        dest.writeString(this.state);
        dest.writeString(this.stateDesc);
        dest.writeString(this.assignTimestamp);
        dest.writeString(this.createdTime);
        dest.writeString(this.productCategoryNo);
        dest.writeString(this.productCategory);
        dest.writeString(this.productCategoryIconUrl);
        dest.writeString(this.productParentCategoryNo);
        dest.writeString(this.productParentCategory);
        dest.writeString(this.categoryType);
        dest.writeString(this.createdByName);
        dest.writeString(this.image1Url);
        dest.writeString(this.image2Url);
        dest.writeString(this.image3Url);
        dest.writeString(this.image4Url);
        dest.writeString(this.image5Url);
        // businessType is the last value. A new field is simplest to add here and read at the very
        // end of the constructor as well.
        dest.writeInt(this.businessType);
    }

    /**
     * Reads values back in writeToParcel's order. If the two drift, every later read shifts. For
     * example, an extra writeString added after no without a matching read would put that new
     * value into type, and every following field would be one slot off.
     */
    protected OrderItem(Parcel in) {
        this.id = in.readInt();
        this.no = in.readString();
        this.type = in.readString();
        this.userId = in.readInt();
        this.customerName = in.readString();
        this.customerTelephone = in.readString();
        this.customerComments = in.readString();
        this.onsiteBookingTime = in.readString();
        this.district = in.readString();
        this.address = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.onsitePrice = in.readLong();
        this.onsiteSetPrice = in.readLong();
        this.servicePrice = in.readLong();
        this.serviceSetPrice = in.readLong();
        this.totalPrice = in.readLong();
        this.totalSetPrice = in.readLong();
        // Any nonzero byte reads as true, which matches the 1 written for true.
        this.isOnsitePricePaid = in.readByte() != 0;
        this.paidPrice = in.readLong();
        this.state = in.readString();
        this.stateDesc = in.readString();
        this.assignTimestamp = in.readString();
        this.createdTime = in.readString();
        this.productCategoryNo = in.readString();
        this.productCategory = in.readString();
        this.productCategoryIconUrl = in.readString();
        this.productParentCategoryNo = in.readString();
        this.productParentCategory = in.readString();
        this.categoryType = in.readString();
        this.createdByName = in.readString();
        this.image1Url = in.readString();
        this.image2Url = in.readString();
        this.image3Url = in.readString();
        this.image4Url = in.readString();
        this.image5Url = in.readString();
        this.businessType = in.readInt();
    }

    /**
     * Android looks up this field by the name CREATOR when rebuilding an OrderItem, so it must
     * keep that name and stay public static final.
     */
    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel source) {
            return new OrderItem(source);
        }

        @Override
        public OrderItem[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new OrderItem[size];
        }
    };
}
