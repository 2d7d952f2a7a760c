/*
 * Bundles a share option's type string with whether it is checked, and offers string constants for
 * a key name and several type values.
 */
package com.calledor.cps.entity;

public class ShareExtraShow {
    public static final String PUT_KEY = "extraCheck";
    public static final String invite = "invite";
    public static final String TYPE_KCBINVITE = "kcbinvite";
    public static final String agent = "agent";
    public static final String TYPE_KCBINFO = "kcbinfo";

    public String type;
    public boolean checked;

    public ShareExtraShow(String type, boolean checked) {
        this.type = type;
        this.checked = checked;
    }
}
