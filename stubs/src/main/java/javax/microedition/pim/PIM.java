// Stand-in for JSR 75 PIM (javax.microedition.pim.PIM), which no registry serves: the phone's
// contact book, kept in memory for the JVM's life. It holds one contact list, "Contacts", with the
// fields FORMATTED_NAME, NAME (five elements) and TEL (any number of values). A contact joins the
// list on its first commit; items() lists the committed contacts in the order they joined.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final String LIST_NAME = "Contacts";
    private static final PIM instance = new PIM();
    private final Vector contacts = new Vector();

    public static PIM getInstance() {
        return instance;
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    public PIMList openPIMList(int pimListType, final int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) throw new PIMException("no list " + name);
        if (mode < READ_ONLY || mode > READ_WRITE) throw new IllegalArgumentException("mode " + mode);
        return new ContactList() {
            public Enumeration items() {
                return ((Vector) contacts.clone()).elements();
            }

            public boolean isSupportedField(int field) {
                return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
            }

            public boolean isSupportedArrayElement(int field, int element) {
                return field == Contact.NAME && element >= 0 && element < 5;
            }

            public int stringArraySize(int field) {
                if (field != Contact.NAME) throw new IllegalArgumentException("not a string array field: " + field);
                return 5;
            }

            public int maxValues(int field) {
                return field == Contact.TEL ? -1 : 1;
            }

            public Contact createContact() {
                return new Entry(this);
            }

            public void removeContact(Contact contact) throws PIMException {
                if ((mode & WRITE_ONLY) == 0) throw new SecurityException("list opened read-only");
                if (!contacts.removeElement(contact)) throw new PIMException("contact not in the list");
            }
        };
    }

    /** A contact: per field, its values and their attributes. */
    private class Entry implements Contact {
        private final ContactList list;
        private final Vector fields = new Vector();
        private final Vector values = new Vector();
        private final Vector attributes = new Vector();

        Entry(ContactList list) {
            this.list = list;
        }

        private int find(int field, int index) {
            for (int i = 0, n = 0; i < fields.size(); i++)
                if (((Integer) fields.elementAt(i)).intValue() == field && n++ == index) return i;
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }

        public int countValues(int field) {
            int n = 0;
            for (int i = 0; i < fields.size(); i++)
                if (((Integer) fields.elementAt(i)).intValue() == field) n++;
            return n;
        }

        public String getString(int field, int index) {
            return (String) values.elementAt(find(field, index));
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) values.elementAt(find(field, index));
        }

        public int getAttributes(int field, int index) {
            return ((Integer) attributes.elementAt(find(field, index))).intValue();
        }

        private void add(int field, int attrs, Object value) {
            if (!list.isSupportedField(field)) throw new IllegalArgumentException("field " + field);
            // In this stub a field that is already full throws IllegalStateException, unlike JSR
            // 75, which throws FieldFullException.
            if (list.maxValues(field) != -1 && countValues(field) >= list.maxValues(field))
                throw new IllegalStateException("field " + field + " is full");
            fields.addElement(new Integer(field));
            values.addElement(value);
            attributes.addElement(new Integer(attrs));
        }

        public void addString(int field, int attrs, String value) {
            add(field, attrs, value);
        }

        public void addStringArray(int field, int attrs, String[] value) {
            add(field, attrs, value.clone());
        }

        public void setString(int field, int index, int attrs, String value) {
            int i = find(field, index);
            values.setElementAt(value, i);
            attributes.setElementAt(new Integer(attrs), i);
        }

        public void removeValue(int field, int index) {
            int i = find(field, index);
            fields.removeElementAt(i);
            values.removeElementAt(i);
            attributes.removeElementAt(i);
        }

        /**
         * In this stub commit ignores the mode the list was opened with and never throws, unlike
         * JSR 75, which throws SecurityException when the list was opened READ_ONLY.
         */
        public void commit() {
            if (!contacts.contains(this)) contacts.addElement(this);
        }
    }
}
