package com.umeng.message.entity;

/**
 * Stand-in for Umeng push's message (served, but its classes fail JVM verification): the fields the
 * app reads.
 */
public class UMessage {

    public String custom, title, text, ticker;
    public int builder_id;
}
