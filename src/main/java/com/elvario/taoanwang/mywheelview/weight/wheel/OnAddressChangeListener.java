/*
 * Callback that receives the selected province, city and area names.
 */
package com.elvario.taoanwang.mywheelview.weight.wheel;

public interface OnAddressChangeListener {
    void onAddressChange(String province, String city, String area);
}
