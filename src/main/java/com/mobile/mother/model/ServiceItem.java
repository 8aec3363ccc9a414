/*
 * Holds a header and a body text, set once by the constructor and only read afterwards.
 */
package com.mobile.mother.model;

public class ServiceItem {
    private String header;
    private String body;

    public ServiceItem(String header, String body) {
        this.header = header;
        this.body = body;
    }

    public String getHeader() {
        return this.header;
    }

    public String getBody() {
        return this.body;
    }
}
