package cn.addapp.pickers.entity;

/**
 * Stand-in for AndroidPicker's county entity (cn.addapp.pickers, not served): a name.
 */
public class County {

    private final String areaName;

    public County(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaName() {
        return areaName;
    }
}
