/*
 * Carries one application record of thirty-one fields and lets Android pass it between components
 * as a Parcelable. writeToParcel flattens every field in a fixed order, and the protected Parcel
 * constructor reads them back in exactly that order, so the two lists must always change together.
 * Dates travel as epoch milliseconds with -1 standing for null, and the boolean travels as a
 * single byte. CREATOR is the hook Android uses to rebuild instances, and it calls the Parcel
 * constructor for each one.
 */
package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The getters and setters do no checks, so null strings and dates and any int value pass through
 * unchanged.
 */
public class ApplicationData implements Parcelable {

    private int auditBy;
    private String auditByName;
    private String auditMessage;
    private String auditState;
    private String auditStateDesc;
    /**
     * Each of the three Date fields is parcelled as a long of milliseconds, so it may be null, and
     * null survives the round trip.
     */
    private Date auditTimestamp;
    private String companyAuthorizationLetterUrl;
    private String companyBusinessLicenseUrl;
    private String companyName;
    private String companyNo;
    private int createdBy;
    private String createdByName;
    private Date createdTime;
    /**
     * Defaults to false when built with the no-argument constructor, and is parcelled as one byte.
     */
    private boolean enabled;
    private String faceRecongizedResultUrl;
    private int id;
    private String idcardBackUrl;
    private String idcardFrontUrl;
    private String idcardInHandUrl;
    private String idcardNo;
    private int modifiedBy;
    private Date modifiedTime;
    private String realName;
    private String state;
    private String stateDesc;
    private int version;
    private int workerId;
    /**
     * These working fields are declared in a different order from the parcel order; only the order
     * inside writeToParcel and the Parcel constructor matters.
     */
    private String workingArea;
    private String workingCity;
    private String workingProvince;
    private String workingYears;

    public int getAuditBy() {
        return auditBy;
    }

    public void setAuditBy(int auditBy) {
        this.auditBy = auditBy;
    }

    public String getAuditByName() {
        return auditByName;
    }

    public void setAuditByName(String auditByName) {
        this.auditByName = auditByName;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }

    public String getAuditState() {
        return auditState;
    }

    public void setAuditState(String auditState) {
        this.auditState = auditState;
    }

    public String getAuditStateDesc() {
        return auditStateDesc;
    }

    public void setAuditStateDesc(String auditStateDesc) {
        this.auditStateDesc = auditStateDesc;
    }

    public Date getAuditTimestamp() {
        return auditTimestamp;
    }

    public void setAuditTimestamp(Date auditTimestamp) {
        this.auditTimestamp = auditTimestamp;
    }

    public String getCompanyAuthorizationLetterUrl() {
        return companyAuthorizationLetterUrl;
    }

    public void setCompanyAuthorizationLetterUrl(String companyAuthorizationLetterUrl) {
        this.companyAuthorizationLetterUrl = companyAuthorizationLetterUrl;
    }

    public String getCompanyBusinessLicenseUrl() {
        return companyBusinessLicenseUrl;
    }

    public void setCompanyBusinessLicenseUrl(String companyBusinessLicenseUrl) {
        this.companyBusinessLicenseUrl = companyBusinessLicenseUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFaceRecongizedResultUrl() {
        return faceRecongizedResultUrl;
    }

    public void setFaceRecongizedResultUrl(String faceRecongizedResultUrl) {
        this.faceRecongizedResultUrl = faceRecongizedResultUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdcardBackUrl() {
        return idcardBackUrl;
    }

    public void setIdcardBackUrl(String idcardBackUrl) {
        this.idcardBackUrl = idcardBackUrl;
    }

    public String getIdcardFrontUrl() {
        return idcardFrontUrl;
    }

    public void setIdcardFrontUrl(String idcardFrontUrl) {
        this.idcardFrontUrl = idcardFrontUrl;
    }

    public String getIdcardInHandUrl() {
        return idcardInHandUrl;
    }

    public void setIdcardInHandUrl(String idcardInHandUrl) {
        this.idcardInHandUrl = idcardInHandUrl;
    }

    public String getIdcardNo() {
        return idcardNo;
    }

    public void setIdcardNo(String idcardNo) {
        this.idcardNo = idcardNo;
    }

    public int getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(int modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getWorkerId() {
        return workerId;
    }

    public void setWorkerId(int workerId) {
        this.workerId = workerId;
    }

    public String getWorkingYears() {
        return workingYears;
    }

    public void setWorkingYears(String workingYears) {
        this.workingYears = workingYears;
    }

    public String getWorkingArea() {
        return workingArea;
    }

    public void setWorkingArea(String workingArea) {
        this.workingArea = workingArea;
    }

    public String getWorkingCity() {
        return workingCity;
    }

    public void setWorkingCity(String workingCity) {
        this.workingCity = workingCity;
    }

    public String getWorkingProvince() {
        return workingProvince;
    }

    public void setWorkingProvince(String workingProvince) {
        this.workingProvince = workingProvince;
    }

    /**
     * Leaves every field at its Java default, 0, false or null, so that values can be filled in
     * afterwards through the setters.
     */
    public ApplicationData() {

    }

    /**
     * flags is not consulted; every field is written unconditionally, as an int, string, long or
     * byte that the reader must mirror type for type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.auditBy);
        dest.writeString(this.auditByName);
        dest.writeString(this.auditMessage);
        dest.writeString(this.auditState);
        dest.writeString(this.auditStateDesc);
        // A null Date becomes -1; otherwise getTime() gives milliseconds since the epoch, so a
        // Date one second after the epoch is written as 1000.
        dest.writeLong(this.auditTimestamp != null ? this.auditTimestamp.getTime() : -1);
        dest.writeString(this.companyAuthorizationLetterUrl);
        dest.writeString(this.companyBusinessLicenseUrl);
        dest.writeString(this.companyName);
        dest.writeString(this.companyNo);
        dest.writeInt(this.createdBy);
        dest.writeString(this.createdByName);
        dest.writeLong(this.createdTime != null ? this.createdTime.getTime() : -1);
        // Writes the boolean as 1 or 0 because the reader tests the byte with != 0.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.faceRecongizedResultUrl);
        dest.writeInt(this.id);
        dest.writeString(this.idcardBackUrl);
        dest.writeString(this.idcardFrontUrl);
        dest.writeString(this.idcardInHandUrl);
        dest.writeString(this.idcardNo);
        dest.writeInt(this.modifiedBy);
        dest.writeLong(this.modifiedTime != null ? this.modifiedTime.getTime() : -1);
        dest.writeString(this.realName);
        dest.writeString(this.state);
        dest.writeString(this.stateDesc);
        dest.writeInt(this.version);
        dest.writeInt(this.workerId);
        // workingYears is written before workingArea here, unlike the declarations, and the
        // constructor reads it in this same written position.
        dest.writeString(this.workingYears);
        dest.writeString(this.workingArea);
        dest.writeString(this.workingCity);
        dest.writeString(this.workingProvince);
    }

    /**
     * A Parcel holds no field names, so each read takes the next value in sequence. One skipped or
     * reordered read shifts every later value into the wrong field, or makes a string read consume
     * bytes that were written as an int or long.
     */
    protected ApplicationData(Parcel in) {
        this.auditBy = in.readInt();
        this.auditByName = in.readString();
        this.auditMessage = in.readString();
        this.auditState = in.readString();
        this.auditStateDesc = in.readString();
        // Maps the -1 sentinel back to null. Any other value, including 0, becomes a Date, so a
        // Date that held exactly -1 milliseconds also comes back as null.
        long tmpAuditTimestamp = in.readLong();
        this.auditTimestamp = tmpAuditTimestamp == -1 ? null : new Date(tmpAuditTimestamp);
        this.companyAuthorizationLetterUrl = in.readString();
        this.companyBusinessLicenseUrl = in.readString();
        this.companyName = in.readString();
        this.companyNo = in.readString();
        this.createdBy = in.readInt();
        this.createdByName = in.readString();
        long tmpCreatedTime = in.readLong();
        this.createdTime = tmpCreatedTime == -1 ? null : new Date(tmpCreatedTime);
        // Any nonzero byte reads as true, matching the 1 or 0 written for enabled.
        this.enabled = in.readByte() != 0;
        this.faceRecongizedResultUrl = in.readString();
        this.id = in.readInt();
        this.idcardBackUrl = in.readString();
        this.idcardFrontUrl = in.readString();
        this.idcardInHandUrl = in.readString();
        this.idcardNo = in.readString();
        this.modifiedBy = in.readInt();
        long tmpModifiedTime = in.readLong();
        this.modifiedTime = tmpModifiedTime == -1 ? null : new Date(tmpModifiedTime);
        this.realName = in.readString();
        this.state = in.readString();
        this.stateDesc = in.readString();
        this.version = in.readInt();
        this.workerId = in.readInt();
        this.workingYears = in.readString();
        this.workingArea = in.readString();
        this.workingCity = in.readString();
        this.workingProvince = in.readString();
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when unparceling.
     * createFromParcel delegates to the protected constructor, and newArray supplies correctly
     * typed arrays for parcelled arrays of this class.
     */
    public static final Parcelable.Creator<ApplicationData> CREATOR = new Parcelable.Creator<ApplicationData>() {
        @Override
        public ApplicationData createFromParcel(Parcel source) {
            return new ApplicationData(source);
        }

        @Override
        public ApplicationData[] newArray(int size) {
            return new ApplicationData[size];
        }
    };
}
