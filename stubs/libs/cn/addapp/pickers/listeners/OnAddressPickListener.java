package cn.addapp.pickers.listeners;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

/**
 * Stand-in for AndroidPicker's address callback (cn.addapp.pickers, not served). county is null
 * when the county wheel is hidden.
 */
public interface OnAddressPickListener {

    void onAddressPicked(Province province, City city, County county);
}
