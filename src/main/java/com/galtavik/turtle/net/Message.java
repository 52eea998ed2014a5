/*
 * Carries one transfer outcome: a number that indexes the GUI's sentence table, plus accompanying
 * text.
 */
package com.galtavik.turtle.net;

public class Message {

    private int number;
    private String text;

    public Message(int number, String text) {
        this.number = number;
        this.text = text;
    }

    public int getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }
}
