/*
 * Request body linking a tradeId string to an itemId string.
 */
package com.fenrora.API;

public class RequestSubmitTradeRecord
{
    public String tradeId;
    public String itemId;
}
