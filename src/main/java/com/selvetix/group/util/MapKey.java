package com.selvetix.group.util;

import android.text.TextUtils;

/**
 * Key of a contact by name and phone number together, so the same person read twice (phone
 * book and SIM) is kept once.
 */
public class MapKey {
    private final String name;
    private final String number;

    public MapKey(String name, String number) {
        this.name = name;
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapKey)) {
            return false;
        }
        MapKey other = (MapKey) o;
        return TextUtils.equals(name, other.name) && TextUtils.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        int result = name == null ? 0 : name.hashCode();
        return 31 * result + (number == null ? 0 : number.hashCode());
    }
}
