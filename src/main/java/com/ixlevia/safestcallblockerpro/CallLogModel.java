/*
 * Carries four strings read from a call-log row or a contact. Duration has no getter here, so only
 * the name, number and date are read back.
 */
package com.ixlevia.safestcallblockerpro;

/**
 * One call-log or contact number, as listed on the selection screens and sent between them as
 * JSON.
 */
public class CallLogModel {
    private String name;
    private String number;
    private String duration;
    private String date;

    public CallLogModel(String name, String number, String duration, String date) {
        this.name = name;
        this.number = number;
        this.duration = duration;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }
}
