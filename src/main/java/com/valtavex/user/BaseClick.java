/*
 * Plain holder for an optional type string and a value string, set through its constructors.
 */
package com.valtavex.user;

public class BaseClick {
    protected String type;
    protected String val;

    public BaseClick() {
    }

    public BaseClick(String val) {
        this.val = val;
    }

    public BaseClick(String type, String val) {
        this.type = type;
        this.val = val;
    }
}
