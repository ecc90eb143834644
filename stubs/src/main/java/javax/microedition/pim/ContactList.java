// Stand-in for JSR 75 PIM (javax.microedition.pim.ContactList), which no registry serves: the
// members PimContacts calls. PIM.openPIMList returns the in-memory implementation in PIM.
package javax.microedition.pim;

import java.util.Enumeration;

public interface ContactList extends PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    int stringArraySize(int stringArrayField);

    int maxValues(int field);

    Contact createContact();

    void removeContact(Contact contact) throws PIMException;
}
