/*
 * Lists the share channels, each with a name string and an int value. The values are distinct
 * powers of two, with 0 for ShareTypeNone, so ShareView can test a channel against its shareTypes
 * bitmask and ShareModel can key icons by value.
 */
package com.selvetix.group.share;

public enum ShareType {
    ShareTypeNone("None", 0),
    ShareTypeWeixinFriend("WeixinFriend", 1),
    ShareTypeWeixinCircle("WeixinCircle", 2),
    ShareTypeSinaWeibo("SinaWeibo", 4),
    ShareTypeQQ("QQ", 8),
    ShareTypeQQZone("QQZone", 16),
    ShareTypeSMS("SMS", 32),
    ShareTypeEmail("Email", 64),
    ShareTypeCopy("Copy", 128),
    ShareTypeOSMore("OSMore", 256),
    ShareTypeCancel("Cancel", 512),
    ShareTypeCancelTotal("CancelTotal", 1024),
    ShareTypeIM("IM", 2048),
    ShareTypeWXWork("WXWork", 4096)
    ;

    private String name;
    private int value;

    ShareType(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear, case-sensitive match on the name string; an unknown name or null yields
     * ShareTypeNone, since equals(null) is false.
     */
    public static ShareType getShareTypeByName(String name) {
        ShareType result = ShareTypeNone;
        ShareType[] types = ShareType.values();
        for (ShareType item : types) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return result;
    }

}
