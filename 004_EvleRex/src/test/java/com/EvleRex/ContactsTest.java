/*
 * Drives PimContacts by reflection inside the MIDlet that Phone runs, always after waiting for
 * state 5. The first test adds three contacts, then checks their indexes, the listing, search, a
 * number change and a removal, both in PimContacts and in the PIM contact list. It also checks
 * that adding or removing a number throws ContactException. The second test reads the live
 * runValues array and edits it in place to show how isSupportedAction2, getSupportFlags and
 * listOrder read its bits and digits.
 */
package com.EvleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.Test;

/** PimContacts runs in the MIDlet's class loader, where its permissions come from /res/wrdat.res. */
public class ContactsTest {
    static final String PC = "com.EvleRex.PimContacts";

    /**
     * Each contact becomes "name second [phones];" in index order, so one string comparison checks
     * count, order and content.
     */
    static String list(Phone phone) throws Exception {
        StringBuilder all = new StringBuilder();
        int count = (Integer) phone.call(PC, "getContactCount");
        for (int i = 0; i < count; i++)
            all.append(phone.call(PC, "getContactName", i)).append(' ').append(phone.call(PC, "getContactSecondName", i))
                    .append(' ').append(Arrays.toString((String[]) phone.call(PC, "getContactPhones", i))).append(';');
        return all.toString();
    }

    static String search(Phone phone, String name, String second, String number) throws Exception {
        return Arrays.toString((int[]) phone.call(PC, "searchContacts", name, second, number));
    }

    /**
     * Reflection wraps the thrown exception in InvocationTargetException. Its cause is compared by
     * class name because ContactException comes from the MIDlet's loader, not the test's.
     */
    static void refused(Phone phone, String method, Object... args) throws Exception {
        try {
            phone.call(PC, method, args);
            fail(method + " was allowed");
        } catch (InvocationTargetException e) {
            assertEquals("com.EvleRex.ContactException", e.getCause().getClass().getName());
        }
    }

    @Test(timeout = 120000)
    public void contactsAreAddedListedFoundEditedAndRemoved() throws Exception {
        Phone phone = new Phone();
        phone.waitForState(5);
        // each add returns the new contact's index
        assertEquals(0, phone.call(PC, "addContact", "Ada", "Lovelace", "+15550100"));
        assertEquals(1, phone.call(PC, "addContact", "Alan", "Turing", "+15550101"));
        assertEquals(2, phone.call(PC, "addContact", "Grace", "Hopper", "+15550102"));
        assertEquals("Ada Lovelace [+15550100];Alan Turing [+15550101];Grace Hopper [+15550102];", list(phone));

        // Search is case-insensitive and matches anywhere in a field: "AL" finds Alan, and "a"
        // finds Grace.
        assertEquals("[1]", search(phone, "AL", null, null));
        assertEquals("[2]", search(phone, null, null, "+15550102"));
        // null skips a field and "" matches every number: a-names are Ada, Alan and Grace,
        // r-second-names are Turing and Hopper, so [1, 2].
        assertEquals("[1, 2]", search(phone, "a", "R", ""));

        phone.call(PC, "modifyPhoneNumber", 1, "+15550101", "+15550111");
        // Removing index 0 shifts Alan to 0, which the refused calls below rely on with his new
        // number.
        phone.call(PC, "removeContact", 0);
        assertEquals("Alan Turing [+15550111];Grace Hopper [+15550102];", list(phone));
        // the contact book itself holds the change, not only PimContacts' cache
        Object book = phone.call("javax.microedition.pim.PIM", "getInstance");
        // In the PIM API, 1 is both CONTACT_LIST and READ_ONLY, so the list is only read here.
        Object contacts = Phone.invoke(book, "openPIMList", 1, 1, "Contacts");
        java.util.Enumeration<?> items = (java.util.Enumeration<?>) Phone.invoke(contacts, "items");
        assertEquals(2, java.util.Collections.list(items).size());

        // wrdat.res grants no number adding or removing (actions 8 and 32)
        refused(phone, "addPhoneNumber", 0, "+15550199");
        refused(phone, "removePhoneNumber", 0, "+15550111");
        // The refused calls leave both numbers unchanged.
        assertEquals("Alan Turing [+15550111];Grace Hopper [+15550102];", list(phone));
        phone.exit();
    }

    @Test(timeout = 120000)
    public void permissionsAndListOrderAreReadFromTheSettings() throws Exception {
        Phone phone = new Phone();
        phone.waitForState(5);
        phone.call("com.EvleRex.GameApplication", "getWhileRunValue", 0);
        // phone.get returns the live array: writes into settings below change PimContacts' later
        // answers without a reload.
        int[] settings = (int[]) phone.get("com.EvleRex.GameApplication", "runValues");
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1]", Arrays.toString(settings));
        // support 1 owns the low bit of each action setting, support 2 the next pair
        assertTrue((Boolean) phone.call(PC, "isSupportedAction2", 1, 2 | 4 | 16));
        assertFalse((Boolean) phone.call(PC, "isSupportedAction2", 1, 2 | 8));
        assertFalse((Boolean) phone.call(PC, "isSupportedAction2", 2, 2));
        settings[11] = 1 | 4;
        assertTrue((Boolean) phone.call(PC, "isSupportedAction2", 3, 4));
        // the high bit counts only with extended support (setting 8), read once
        settings[11] = 8;
        assertFalse((Boolean) phone.call(PC, "isSupportedAction2", 2, 4));
        // setting 15: each digit, units first, names the slot (and support) of a list
        settings[15] = 21;
        assertEquals(3, phone.call(PC, "getSupportFlags"));
        assertEquals("[0, 1, -1]", Arrays.toString((int[]) phone.get(PC, "listOrder")));
        try {
            // Only supports 1 to 3 are accepted; the IllegalArgumentException reaches the test
            // wrapped as the cause.
            phone.call(PC, "isSupportedAction2", 4, 2);
            fail("support 4 accepted");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        phone.exit();
    }
}
