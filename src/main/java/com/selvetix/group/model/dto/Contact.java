package com.selvetix.group.model.dto;

import java.util.List;

/**
 * One contact picked from the system contacts screen: its display name and every phone number
 * stored for it. Business.system_contacts sends it to the page as {name, phoneNumbers}.
 */
public class Contact {
    private String name;
    private List<String> phoneNumbers;

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}
