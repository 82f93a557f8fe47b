/*
 * Contact record of id, name, phone number, email and sort key whose identity is the phone number
 * alone. equals and hashCode compare only number, so two entries with the same number but
 * different names are equal. Null name, number and email become empty strings through the setters,
 * getEmail or toString.
 */
package com.selvetix.group.leoma.model;

import android.text.TextUtils;

public class ContactBean {
    private String id;
    private String name;
    private String number;
    private String email;
    private String sortKey = "";

    public String getEmail() {
        if (email == null) {
            email = "";
        }
        return email;
    }

    /**
     * Joins name, number and email with '♀' and permanently replaces null fields with "". For
     * example, name "Ann", number "123" and no email give "Ann♀123♀".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (name == null) {
            name = "";
        }
        if (number == null) {
            number = "";
        }
        if (email == null) {
            email = "";
        }
        sb.append(name + '♀').append(number + '♀').append(email);
        return sb.toString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getSortKey() {
        return sortKey;
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    public void setEmail(String str) {
        email = str;
    }

    public void setId(String str) {
        id = str;
    }

    public void setName(String s) {
        name = s == null ? "" : s;
    }

    public void setNumber(String s) {
        number = s == null ? "" : s;
    }

    public void setSortKey(String key) {
        sortKey = key;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactBean)
            return TextUtils.equals(((ContactBean) o).getNumber(), number);
        return false;
    }
}
