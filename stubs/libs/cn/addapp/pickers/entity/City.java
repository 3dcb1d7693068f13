package cn.addapp.pickers.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidPicker's city entity (cn.addapp.pickers, not served): a name and its counties.
 */
public class City {

    private final String areaName;
    private final List<County> counties = new ArrayList<>();

    public City(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaName() {
        return areaName;
    }

    public List<County> getCounties() {
        return counties;
    }
}
