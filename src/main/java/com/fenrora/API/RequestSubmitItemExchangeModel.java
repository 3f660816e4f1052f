/*
 * Request body with an int itemId; receiver, phone, address, zip and remark strings; and a double
 * price.
 */
package com.fenrora.API;

public class RequestSubmitItemExchangeModel
{
    public int itemId;
    public String receiver;
    public String phone;
    public String address;
    public String zip;
    public String remark;
    public double price;
}
