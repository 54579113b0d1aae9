package com.elvario.taoanwang.models;

/**
 * Worker application body; fields not set are left out of the JSON.
 */
public class UploadApplyModel {
    private String realName;
    private String idcardNo;
    private String companyName;
    private String companyNo;
    private String workingYears;
    private String workingProvince;
    private String workingCity;
    private String workingArea;
    private String idcardInHandUrl;
    private String idcardFrontUrl;
    private String idcardBackUrl;
    private String companyBusinessLicenseUrl;
    private String companyAuthorizationLetterUrl;
    private String faceRecongizedResultUrl;

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setIdcardNo(String idcardNo) {
        this.idcardNo = idcardNo;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setWorkingYears(String workingYears) {
        this.workingYears = workingYears;
    }

    public void setWorkingProvince(String workingProvince) {
        this.workingProvince = workingProvince;
    }

    public void setWorkingCity(String workingCity) {
        this.workingCity = workingCity;
    }

    public void setWorkingArea(String workingArea) {
        this.workingArea = workingArea;
    }

    public void setIdcardInHandUrl(String idcardInHandUrl) {
        this.idcardInHandUrl = idcardInHandUrl;
    }

    public void setIdcardFrontUrl(String idcardFrontUrl) {
        this.idcardFrontUrl = idcardFrontUrl;
    }

    public void setIdcardBackUrl(String idcardBackUrl) {
        this.idcardBackUrl = idcardBackUrl;
    }

    public void setCompanyBusinessLicenseUrl(String companyBusinessLicenseUrl) {
        this.companyBusinessLicenseUrl = companyBusinessLicenseUrl;
    }

    public void setCompanyAuthorizationLetterUrl(String companyAuthorizationLetterUrl) {
        this.companyAuthorizationLetterUrl = companyAuthorizationLetterUrl;
    }

    public void setFaceRecongizedResultUrl(String faceRecongizedResultUrl) {
        this.faceRecongizedResultUrl = faceRecongizedResultUrl;
    }
}
