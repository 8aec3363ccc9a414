package com.mobile.mother.model;

/**
 * One row of the bank and contact lists. name holds the last line: an account name or a fax.
 */
public class ListItem {
    private String branch;
    private String address;
    private String phone;
    private String name;

    public ListItem(String branch, String address, String phone) {
        this.branch = branch;
        this.address = address;
        this.phone = phone;
    }

    public ListItem(String branch, String address, String phone, String name) {
        this(branch, address, phone);
        this.name = name;
    }

    public String getBranch() {
        return this.branch;
    }

    public String getAddress() {
        return this.address;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getName() {
        return this.name;
    }
}
