/*
 * Checks how AliPayResult splits the "key={value};..." string: status 9000 leads to the server
 * check, 8000 waits, and anything else fails.
 */
package com.bravotix.benben.buy;

import com.bravotix.benben.entry.AliPayResult;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The Alipay result string the buy screens branch on: 9000 goes to the server check, 8000 waits, others fail. */
public class AliPayResultTest {
    @Test
    public void parsesStatusMemoAndTheResultToVerify() {
        AliPayResult paid = new AliPayResult("resultStatus={9000};memo={};result={{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"BB1\"},\"sign\":\"s\"}}");
        assertEquals("9000", paid.getResultStatus());
        // Only the outer braces are removed, so the nested JSON keeps its own braces and can be
        // verified as is.
        assertEquals("{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"BB1\"},\"sign\":\"s\"}", paid.getResult());
        AliPayResult pending = new AliPayResult("resultStatus={8000};memo={处理中};result={}");
        assertEquals("8000", pending.getResultStatus());
        // A memo in braces comes back as its bare text.
        assertEquals("处理中", pending.getMemo());
        AliPayResult cancelled = new AliPayResult("resultStatus={6001};memo={用户中途取消};result={}");
        assertEquals("6001", cancelled.getResultStatus());
        // An empty braced result gives an empty string, not null.
        assertEquals("", cancelled.getResult());
        // With no resultStatus field at all, the status stays null.
        assertEquals(null, new AliPayResult("").getResultStatus());
    }
}
