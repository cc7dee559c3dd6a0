/*
 * Mutable holder of public fields with no behaviour; callers set and read them directly.
 */
package com.wz.wzpay;

public class Send {
    public int Id;
    public int UserId;
    public String Created;
    public String Owner;
    public String State;
    public String Reference;
    public String Receiver;
    public String Contents;
}
