/*
 * Exchange record with contact, shipping and status fields; only shipway and shipcode default to
 * "/", while the other strings start null.
 */
package com.fenrora.DataModel;

public class ItemExchangeModel {

    public int id, itemid, uid, zb, deposit, status;
    public String time, remark, reason, receiver, phone, address,
            zip, shipway = "/", shipcode = "/", price;

    /**
     * Status codes for the status field: -1, 0 and 1.
     */
    public static final int STATUS_CANCEL = -1;
    public static final int STATUS_WAIT_CHECK = 0;
    public static final int STATUS_SUCCESS = 1;
}
