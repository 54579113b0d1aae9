// Stand-in for Huawei HMS (not served): the checked exception HmsInstanceId declares.
package com.huawei.hms.common;

/**
 * Carries no status code here, unlike the HMS class, and nothing in this stub throws it.
 */
public class ApiException extends Exception {
}
