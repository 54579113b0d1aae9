package com.elvario.taoanwang.models;

/**
 * Pay QR code result; success is null when no code was made.
 */
public class OrderQrCodeResponseModel {
    private Success success;

    public Success getSuccess() {
        return success;
    }

    public static class Success {
        private String qrcodeUrl;

        public String getQrcodeUrl() {
            return qrcodeUrl;
        }
    }
}
