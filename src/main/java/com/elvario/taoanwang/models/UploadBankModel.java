package com.elvario.taoanwang.models;

/**
 * Bank card binding body.
 */
public class UploadBankModel {
    private String account;
    private String accountName;
    private String bankBranchName;
    private String bankCode;
    private String mobile;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setBankBranchName(String bankBranchName) {
        this.bankBranchName = bankBranchName;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
