/*
 * Checks the input validators in Kits and the event queue and once-only flags in MMKVUtils. A
 * failing validator is expected to show a string resource as a toast; rejected asserts both the
 * false result and that toast, then clears the toasts so the next case starts with none.
 * checkIdCard shows its toast only when its second argument is true.
 */
package com.beldano.sdk;

import com.beldano.sdk.bean.EventData;
import com.beldano.sdk.util.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class RulesTest extends SdkTestCase {

    private static void rejected(boolean ok, String hint) {
        assertFalse(ok);
        assertEquals(ResourceUtil.getString(hint), lastToast());
        ShadowToast.reset();
    }

    @Test
    public void validatorsToastTheirHints() {
        // Bounds shown: passwords of 6 and 20 characters pass and 21 fail; codes of 4 and 6 digits
        // pass; aliases of 1 and 16 characters pass and 17 fail.
        assertTrue(Kits.checkPW("123456") && Kits.checkPW("12345678901234567890") && Kits.checkPhone("13800138000")
                && Kits.checkVerifyCode("1234") && Kits.checkVerifyCode("123456") && Kits.checkAccountAlias("a")
                && Kits.checkAccountAlias("1234567890123456"));
        // Checks that pass raise no toast.
        assertNull(lastToast());
        rejected(Kits.checkPW("123456789012345678901"), "aw_pw_length_hint");
        // A phone number starting with 2 is rejected.
        rejected(Kits.checkPhone("23800138000"), "aw_phone_error_hint");
        rejected(Kits.checkVerifyCode("12a4"), "aw_verify_code_error_hint");
        rejected(Kits.checkAccountAlias("12345678901234567"), "aw_account_alias_hint");
        assertTrue(Kits.checkName("张三") && Kits.checkName("阿卜杜·买买提"));
        // A single character, Latin letters, a dot at either end, and 16 characters all fail.
        assertFalse(Kits.checkName("张") || Kits.checkName("Tom") || Kits.checkName("·张三")
                || Kits.checkName("张三·") || Kits.checkName("一二三四五六七八九十一二三四五六"));
        assertTrue(Kits.Empty.check(null) && Kits.Empty.check("") && Kits.Empty.check(new StringBuilder()));
        // A space and the number 0 both count as non-empty.
        assertFalse(Kits.Empty.check(" ") || Kits.Empty.check(0));
    }

    @Test
    public void idCardChecksBirthDateAndCheckDigit() {
        // A lower-case x check digit is accepted, and a 29 February birth date passes in a leap
        // year.
        assertTrue(Kits.checkIdCard("11010519491231002X", false) && Kits.checkIdCard("11010519491231002x", false)
                && Kits.checkIdCard("440304200002291236", false));
        assertFalse(Kits.checkIdCard("110105194912310021", false)); // wrong check digit
        assertFalse(Kits.checkIdCard("110105194902290029", false)); // no 29 February in 1949
        assertFalse(Kits.checkIdCard("110105209901010020", false)); // born in the future
        assertNull(lastToast());
        rejected(Kits.checkIdCard("110105194912310021", true), "aw_idcard_error_hint");
    }

    @Test
    public void eventQueueAndIsNeedReport() {
        assertTrue(MMKVUtils.getEventData().events.isEmpty());
        // A bare event name is stored with empty properties, a bean keeps its own, and events come
        // back in the order they were saved.
        MMKVUtils.saveEventData("app_start");
        EventData.EventsBean bean = new EventData.EventsBean();
        bean.event = "ad_report";
        bean.properties.put("amount", 600);
        MMKVUtils.saveEventData(bean);
        java.util.List<EventData.EventsBean> events = MMKVUtils.getEventData().events;
        assertEquals("app_start ad_report", events.get(0).event + " " + events.get(1).event);
        assertTrue(events.get(0).properties.isEmpty());
        assertEquals(600, events.get(1).properties.get("amount"));
        // Removing the list just read empties the queue.
        MMKVUtils.removeEventData(events);
        assertTrue(MMKVUtils.getEventData().events.isEmpty());
        // isNeedReport gives true once per key and false afterwards; each key is tracked
        // separately.
        assertTrue(MMKVUtils.isNeedReport("first_pay"));
        assertFalse(MMKVUtils.isNeedReport("first_pay"));
        assertTrue(MMKVUtils.isNeedReport("first_login"));
    }
}
