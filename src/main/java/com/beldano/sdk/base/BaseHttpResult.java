/*
 * Fields are filled from the answer JSON by name, so they keep the server's keys.
 */
package com.beldano.sdk.base;

/**
 * The common part of every server answer: {"code":200,"msg":"...","data":...}. Answer beans
 * extend this and add their own data field.
 */
public class BaseHttpResult {
    public int code;
    public String msg;
}
