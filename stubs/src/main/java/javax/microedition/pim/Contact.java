// Stand-in for JSR 75 PIM (javax.microedition.pim.Contact), which no registry serves: the fields
// and members PimContacts calls.
package javax.microedition.pim;

public interface Contact {
    int FORMATTED_NAME = 105;

    int NAME = 106;

    int TEL = 115;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void setString(int field, int index, int attributes, String value);

    void removeValue(int field, int index);

    void commit() throws PIMException;
}
