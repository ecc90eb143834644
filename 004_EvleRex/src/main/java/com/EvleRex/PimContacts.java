/*
 * Opens up to three phone contact lists, copies their contacts into one Vector per slot and
 * exposes them through a single global index that runs through slot 0, then slot 1, then slot 2.
 * Game settings read with GameApplication.getWhileRunValue decide which list fills which slot
 * (setting 15, via getSupportFlags) and which edit actions each slot allows (settings 8 to 14, via
 * isSupportedAction2). Each method that reaches contacts loads the lists lazily through
 * loadContactLists, then maps a global index to a slot and a position inside it with
 * getListForIndex, getListIndex and toLocalIndex. Adding and removing contacts change the phone
 * first and the cached Vector afterwards, and phone refusals surface as ContactException.
 */
package com.EvleRex;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Manages reading/writing of the user's contacts on the phone.
 */
public class PimContacts
{
    private static final int SLOT_0 = ( 0 );
    private static final int SLOT_1 = ( 1 );
    private static final int SLOT_2 = ( 2 );
    private static final int SLOT_3 = ( 3 );
    
    public static final int LIST_INDEX_0 = ( 0 );
    public static final int LIST_INDEX_1 = ( 1 );
    public static final int LIST_INDEX_2 = ( 2 );
    public static final int LIST_MASK_2 = ( 1 << SLOT_2 );
    /**
     * FLAG_BIT_1, FLAG_BIT_2 and FLAG_BIT_4 are the values getListFlag returns for slots 0, 1 and
     * 2.
     */
    public static final int FLAG_BIT_1 = ( 1 << 0 );
    public static final int FLAG_BIT_2 = ( 1 << 1 );
    public static final int FLAG_BIT_4 = ( 1 << 2 );
    public static final int FLAG_BIT_8 = ( 1 << 3 );
    public static final int FLAG_BIT_16 = ( 1 << 4 );
    public static final int FLAG_BIT_32 = ( 1 << 5 );
    
    /**
     * Open list per slot; null until loadContactLists first runs, and a slot stays null when no
     * list is opened for it.
     */
    private static ContactList[] contactLists = null;
    /**
     * Cached contacts per slot in the list's enumeration order; positions in these Vectors are the
     * local indices computed by toLocalIndex.
     */
    private static Vector[] contactVectors = new Vector[ 3 ];
    /**
     * -1 means not yet computed; afterwards it holds bit 1 << s for each slot s named in setting
     * 15.
     */
    private static int supportFlags = ( -1 );
    /**
     * For each position in the phone's list of contact lists, the slot (0 to 2) it fills, or -1
     * for none.
     */
    private static int[] listOrder = new int[ 3 ];
    
    private static final PIM pim = PIM.getInstance();
    /**
     * Mode each slot's list was opened with; READ_ONLY unless some write action is allowed.
     */
    private static int[] openModes = new int[ 3 ];
    
    /**
     * Value of setting 8, read once on the first isSupportedAction2 call and cached in
     * supportLoaded.
     */
    private static boolean hasExtendedSupport = ( false );
    private static boolean supportLoaded = ( false );
    
    /**
     * Each action setting holds two bits per support: the low bit always
     * allows the action, the high bit only when extended support is enabled.
     */
    public static boolean isSupportedAction2
    (
        int support,
        int action
    )
    {
        // support must be 1 to 3 and action 1 to 63, else IllegalArgumentException. Every set bit
        // of support (slot idx) paired with every set bit of action (bit k) must pass; the result
        // is true only if all pairs pass, and both loops stop at the first failure.
        if ( support > 0 && support <= 3 )
        {
            if ( action > 0 && action <= 63 )
            {
                if ( !supportLoaded )
                {
                    // Read once, so later changes to setting 8 are not seen.
                    hasExtendedSupport =
                        GameApplication.getWhileRunValue( 8 ) == 1;
                    
                    supportLoaded = true;
                }
                
                boolean result = true;
                
                for ( int idx = 0 ; idx < 3 ; ++idx )
                {
                    int supportBit = ( 1 << idx );
                    
                    if ( ( ( support & supportBit ) == supportBit ) )
                    {
                        for ( int actionIdx = 0 ; actionIdx < 6 ; ++actionIdx )
                        {
                            int actionBit = ( 1 << actionIdx );
                            
                            if ( ( ( action & actionBit ) == actionBit ) )
                            {
                                // Action bit k reads setting 9 + k. Example: support 2 (idx 1)
                                // with action 4 (k 2) reads setting 11 and needs bit 4, or bit 8
                                // with extended support.
                                int flags =
                                    GameApplication.getWhileRunValue
                                    (
                                        ( 9 ) + actionIdx
                                    );
                                
                                // pairBit is 1 << (2 * idx): slot 0 uses bits 1 and 2, slot 1 uses
                                // bits 4 and 8, slot 2 uses bits 16 and 32.
                                int pairBit =
                                    ( 1 << ( idx << 1 ) );
                                
                                int lowBit =
                                    ( pairBit * 1 );
                                
                                // The assignments inside the expression leave result true when the
                                // low bit is set, or when extended support is on and the high bit
                                // is set.
                                result =
                                    result && (
                                      (
                                        result =
                                            ( flags & lowBit ) == lowBit
                                      ) ||
                                      (
                                        result =
                                            hasExtendedSupport &&
                                            ( flags & ( pairBit * 2 ) ) ==
                                                ( pairBit * 2 )
                                      )
                                    );
                                
                                if ( !result )
                                {
                                    break;
                                }
                            }
                        }
                    }
                    
                    if ( !result )
                    {
                        break;
                    }
                }
                
                return result;
            }
            else
            {
                throw new IllegalArgumentException(
                    "Invalid isSupportedAction() action parameter : " +
                        action );
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "Invalid isSupportedAction() support parameter : " +
                    support );
        }
    }
    
    /**
     * Reads the three-digit setting 15; each digit gives the support
     * (1 to 3, or 0 for none) used for the list in that position.
     */
    public static int getSupportFlags()
    {
        // Computed once; later calls return the cached bits.
        if ( supportFlags == -1 )
        {
            int value = ( GameApplication.getWhileRunValue( 15 ) );
            
            // Leading zeros make values below 100 three digits long, for example 12 becomes "012".
            String digits = ( value + "" );
            
            while ( digits.length() < 3 )
            {
                digits = ( ( 0 ) + digits );
            }
            
            supportFlags = ( 0 );
            
            // Digits are read right to left, so the rightmost digit fills listOrder[0]. Example
            // "012": digit 2 sets listOrder[0] = 1 and bit 2, digit 1 sets listOrder[1] = 0 and
            // bit 1, digit 0 leaves listOrder[2] at -1, giving flags 3. Digits above 3 set no bit
            // but still store digit minus one.
            for ( int i = 2 ; i >= 0 ; --i )
            {
                listOrder[ ( 3 - ( ( i ) + 1 ) ) ] = ( -1 );
                
                int digit = Integer.parseInt( digits.charAt( i ) + "" );
                
                if ( digit == 3 )
                {
                    supportFlags |= ( 4 );
                }
                
                if ( digit == 2 )
                {
                    supportFlags |= ( 2 );
                }
                
                if ( digit == 1 )
                {
                    supportFlags |= ( 1 );
                }
                
                if ( digit != 0 )
                {
                    listOrder[ ( 3 - ( ( i ) + 1 ) ) ] = ( digit - 1 );
                }
            }
        }
       
        return supportFlags;
    }
    
    private static synchronized void loadContactLists()
    {
        // Loading runs once; the method is synchronized so two first calls cannot load at the same
        // time.
        if ( contactLists == null )
        {
            contactLists = new ContactList[ 3 ];
            
            int flags = ( getSupportFlags() );
            // Names of the phone's contact lists; position i in this array is opened for
            // listOrder[i].
            String[] names = ( pim.listPIMLists( PIM.CONTACT_LIST ) );
            
            for ( int i = 0 ; i < 3 ; ++i )
            {
                // order is -1 for an unused position; the shift by it is never used because order
                // >= 0 is tested first.
                int order = ( listOrder[ i ] );
                int bit = ( 1 << order );
                
                // Every slot gets a Vector, even with no list, so the size sums in the index
                // methods work for empty slots.
                if ( contactVectors[ i ] == null )
                {
                    contactVectors[ i ] = ( new Vector() );
                }
                
                // A list is opened only if its position has a slot, the phone has a list at that
                // position and the slot's bit is in the support flags.
                if
                (
                    ( order >= 0 && order < 3 ) &&
                    ( names != null && names.length > i ) &&
                    ( ( flags & bit ) == bit )
                )
                {
                    openModes[ order ] = ( PIM.READ_ONLY );
                    
                    // Slot 2 (bit 4) is always opened read-write; other slots become read-write if
                    // any of actions 2, 4, 8, 16 or 32 is allowed, while action 1 alone leaves
                    // them read-only.
                    if ( bit == ( 4 ) || isSupportedAction2( bit, 2 ) ||
                        isSupportedAction2( bit, ( 4 ) ) ||
                        isSupportedAction2( bit, 8 ) ||
                        isSupportedAction2( bit, ( 16 ) ) ||
                        isSupportedAction2( bit, ( 32 ) ) )
                    {
                        openModes[ order ] = ( PIM.READ_WRITE );
                    }
                    
                    try
                    {
                        // The list is stored by slot, not by position. Example: listOrder {1, 0,
                        // -1} opens names[0] into slot 1 and names[1] into slot 0.
                        contactLists[ order ] = ( (ContactList)pim.openPIMList
                        (
                            PIM.CONTACT_LIST,
                            openModes[ order ],
                            names[ i ]
                        ) );
                    
                        if ( contactLists[ order ] != null )
                        {
                            Enumeration enumeration =
                                contactLists[ order ].items();
                        
                            if ( contactVectors[ order ] == null )
                            {
                                contactVectors[ order ] = ( new Vector() );
                            }
                        
                            Vector vector = ( contactVectors[ order ] );
                        
                            // All items are copied up front; later indices refer to this snapshot
                            // plus edits made through this class.
                            while ( enumeration.hasMoreElements() )
                            {
                                vector.addElement
                                (
                                    enumeration.nextElement()
                                );
                            }
                        }
                    }
                    catch ( PIMException e )
                    {
                        // The PIMException is rethrown as ContactException carrying only its
                        // message.
                        throw new ContactException( e.getMessage() );
                    }
                }
            }
        }
    }
    
    private static ContactList getListForIndex
    (
        int index
    )
    {
        loadContactLists();
        
        if ( index >= 0 )
        {
            // end0, end1 and end2 are the last global index of each slot. Example: sizes 2, 3 and
            // 1 give 1, 4 and 5, so index 3 is in slot 1. An empty slot's end equals the previous
            // one, so no index maps to it; with slot 0 empty, end0 is -1.
            int end0 = ( contactVectors[ 0 ].size() - ( 1 ) );
            int end1 = ( end0 + contactVectors[ 1 ].size() );
            int end2 = ( end1 + contactVectors[ 2 ].size() );
            
            ContactList list;
            
            if ( index <= end0 )
            {
                list = contactLists[ 0 ];
            }
            else if ( index <= end1 )
            {
                list = contactLists[ 1 ];
            }
            else
            {
                if ( index <= end2 )
                {
                    list = contactLists[ 2 ];
                }
                else
                {
                    // Any index past the last contact throws, as does a negative one below.
                    throw new IndexOutOfBoundsException(
                        "index too big : index=" + index + ", limit=" + end2
                    );
                }
            }
            
            return list;
        }
        else
        {
            throw new IndexOutOfBoundsException(
                "negative index : index=" +
                index +
                " (should be positive or zero)"
            );
        }
    }
    
    /**
     * Commits a contact to the phone. A refusal from the phone becomes a ContactException.
     */
    private static void commit( Contact contact )
    {
        try
        {
            contact.commit();
        }
        catch ( PIMException e )
        {
            throw new ContactException( e.getMessage() );
        }
    }
    
    private static int getListIndex( int index )
    {
        ContactList list = ( null );
        int result = ( -1 );
        
        if ( ( list = getListForIndex( index ) ) != null )
        {
            for ( int i = 0 ; i < 3 ; ++i )
            {
                // The slot is found by comparing list objects, giving 0 to 2, or -1 when the list
                // matches no slot.
                if ( list == contactLists[ i ] )
                {
                    return i;
                }
            }
            
            return result;
        }
        
        return result;
    }
    
    private static int toLocalIndex
    (
        int index
    )
    {
        loadContactLists();
        
        int end0 = ( contactVectors[ 0 ].size() - ( 1 ) );
        int end1 = ( end0 + contactVectors[ 1 ].size() );
        int end2 = ( end1 + contactVectors[ 2 ].size() );
        
        int local = index;
       
        // Subtracts the contacts held in earlier slots. With sizes 2, 3 and 1, index 3 gives 1 and
        // index 5 gives 0; indices in slot 0, and any outside 0 to end2, come back unchanged.
        if ( index > end1 && index <= end2 )
        {
            local = ( index - ( end1 + ( 1 ) ) );
        }
        else if ( index > end0 && index <= end1 )
        {
            local = ( index - ( end0 + ( 1 ) ) );
        }
        
        return local;
    }
    
    public static int getContactCount()
    {
        loadContactLists();
        
        int count = ( 0 );
        
        for ( int i = 0 ; i < 3 ; ++i )
        {
            // The sum over all three Vectors is one past the last valid global index.
            count += contactVectors[ i ].size();
        }
        
        return count;
    }
    
    public static Contact getContact
    (
        int index
    )
    {
        loadContactLists();
        
        Contact contact;
        
        // Slot from getListIndex and position from toLocalIndex; an out-of-range index throws
        // IndexOutOfBoundsException from getListForIndex.
        return ( contact = (Contact)( contactVectors[
            ( getListIndex( index ) ) ].elementAt( toLocalIndex( index ) ) ) );
    }
    
    public static int getListFlag( int index )
    {
        loadContactLists();
        
        int flag = ( 0 );
        
        ContactList list;
        
        // The result is the slot's support bit, the value isSupportedAction2 and the edit methods
        // test, or 0 when the list matches no slot.
        if ( ( list = getListForIndex( index ) ) == contactLists[ 0 ] )
        {
            flag = ( FLAG_BIT_1 );
        }
        else if ( list == contactLists[ 1 ] )
        {
            flag = ( FLAG_BIT_2 );
        }
        else if ( list == contactLists[ 2 ] )
        {
            flag = ( FLAG_BIT_4 );
        }
        
        return flag;
    }
    
    public static String getContactName( int index )
    {
        String name = ( "" );
        
        Contact contact = ( getContact( index ) );
        
        ContactList list;
        
        // Field 106 is used when the list supports it and the contact has a value; element 0 of
        // its array becomes the name only if the list supports that element, and otherwise the
        // name stays empty without trying field 105.
        if
        (
            ( ( list = getListForIndex( index ) ).isSupportedField( 106 ) ) &&
            ( contact.countValues( 106 ) > 0 )
        )
        {
            String[] stringArray = ( contact.getStringArray( 106, 0 ) );
            
            if ( list.isSupportedArrayElement( 106, 0 ) )
            {
                name = ( stringArray[ 0 ] );
            }
        }
        else if
        (
            ( list.isSupportedField( 105 ) ) &&
            ( contact.countValues( 105 ) > 0 )
        )
        {
            // Field 105 is read only when field 106 is unsupported or empty for this contact.
            name = ( contact.getString( 105, 0 ) );
        }
        
        // A stored null becomes "", so this method never returns null.
        if ( name == null )
        {
            name = ( "" );
        }
        
        return name;
    }
    
    public static String getContactSecondName
    (
        int index
    )
    {
        String name = ( "" );
        
        Contact contact = ( getContact( index ) );
        
        ContactList list;
        
        if
        (
            ( ( list = getListForIndex( index ) ).isSupportedField( 106 ) ) &&
            ( contact.countValues( 106 ) > 0 )
        )
        {
            String[] stringArray = ( contact.getStringArray( 106, 0 ) );
            
            // Element 1 of field 106 is read with no fallback, so lists without field 106 give "".
            if ( list.isSupportedArrayElement( 106, 1 ) )
            {
                name = ( stringArray[ 1 ] );
            }
        }
        
        if ( name == null )
        {
            name = ( "" );
        }
        
        return name;
    }
    
    public static String[] getContactPhones( int index )
    {
        String[] phones = new String[ 0 ];
        
        Contact contact =
            ( getContact( index ) );
        
        ContactList list;
        int countValues;
        
        // Returns every value of field 115 in stored order, or an empty array when the list lacks
        // the field or the contact has no value.
        if
        (
            ( ( list = getListForIndex( index ) ).isSupportedField( 115 ) ) &&
            ( ( countValues = contact.countValues( 115 ) ) > 0 )
        )
        {
            phones = ( new String[ countValues ] );
            
            for ( int i = 0 ; i < countValues ; ++i )
            {
                phones[ i ] = contact.getString( 115, i );
            }
        }
        
        return phones;
    }
    
    public static int[] searchContacts
    (
        String searchName,
        String searchSecond,
        String searchPhone
    )
    {
        loadContactLists();
        
        int[] ids = ( null );
        
        String name, second;
        
        Contact contact = ( null );
        
        ContactList list = ( null );
        
        Vector vector = ( new Vector() );
        
        int total = ( getContactCount() );
        
        int keep;
        
        // Every global index is checked in order; each non-empty filter must match, and a null or
        // empty filter matches all. Example: with all three filters empty the result is 0 to total
        // - 1.
        for ( int i = 0 ; i < total ; ++i )
        {
            keep = ( i );
            
            // Name filters are case-insensitive substring tests on the lowercased strings.
            if ( searchName != null && searchName.length() > 0 )
            {
                if ( ( name = getContactName( i ) ) != null )
                {
                    searchName = ( searchName.toLowerCase() );
                    
                    name = ( name.toLowerCase() );
                    
                    if ( name.indexOf( searchName ) == ( -1 ) )
                    {
                        keep = ( -1 );
                    }
                }
            }
            
            if
            (
                ( keep == i ) &&
                ( searchSecond != null && searchSecond.length() > 0 )
            )
            {
                if ( ( second = getContactSecondName( i ) ) != null )
                {
                    searchSecond = ( searchSecond.toLowerCase() );
                    
                    second = ( second.toLowerCase() );
                    
                    if ( second.indexOf( searchSecond ) == ( -1 ) )
                    {
                        keep = ( -1 );
                    }
                }
            }
            
            int countValues;
            
            // Phone matching is a case-sensitive substring test on each number; a contact whose
            // list lacks field 115 or who has no number passes this filter.
            if
            (
                ( keep == i ) &&
                ( searchPhone != null && searchPhone.length() > 0 ) &&
                ( ( list = getListForIndex( i ) ).isSupportedField( 115 ) ) &&
                ( ( countValues = ( contact = getContact( i ) ).
                    countValues( 115 ) ) > 0 )
            )
            {
                int found = ( -1 );
                
                for ( int j = 0 ; j < countValues ; ++j )
                {
                    if ( contact.getString( 115, j ).indexOf(
                            searchPhone ) != -1 )
                    {
                        found = ( j );
                        break;
                    }
                }
                
                if ( found == -1 )
                {
                    keep = ( -1 );
                }
            }
            
            // keep is i for a match and -1 otherwise, so matching indices are collected in
            // ascending order.
            if ( keep >= 0 )
            {
                vector.addElement( new Integer( i ) );
            }
        }
        
        int size;
        
        // The Integers are copied into an int array; no match gives an empty array.
        if ( ( size = vector.size() ) >= 0 )
        {
            ids = new int[ size ];
            
            for ( int i = 0 ; i < size ; ++i )
            {
                ids[ i ] = ( (Integer)vector.elementAt( i ) ).intValue();
            }
        }
        
        return ids;
    }
    
    public static int addContact
    (
        String firstName,
        String secondName,
        String phone
    )
    {
        int result = -1;
        
        loadContactLists();
        
        ContactList list = ( null );
        Contact contact = ( null );
        
        // Uses the first slot, from 0 to 2, that is open for writing and is slot 2 or allows
        // action 2; once one is used, no later slot is tried.
        for ( int i = 0 ; i < 3 ; ++i )
        {
            int bit = ( 1 << i );
            
            // Masking with 2 tests the write bit of the open mode, set by READ_WRITE but not by
            // READ_ONLY.
            if ( ( ( openModes[ i ] & 2 ) == 2 ) &&
                 ( bit == ( 4 ) || isSupportedAction2( bit, 2 ) ) )
            {
                contact = ( ( list = contactLists[ i ] ).createContact() );
                
                if ( list.isSupportedField( 106 ) )
                {
                    // The array takes the list's own size for field 106; elements the list does
                    // not support stay null.
                    String[] names = ( new String[ list.stringArraySize
                        ( 106 ) ] );
                    
                    if ( list.isSupportedArrayElement( 106, 0 ) )
                    {
                        names[ 0 ] = ( firstName );
                    }
                    
                    if ( list.isSupportedArrayElement( 106, 1 ) )
                    {
                        names[ 1 ] = ( secondName );
                    }
                    
                    contact.addStringArray( 106, 0, names );
                }
                else if ( list.isSupportedField( 105 ) )
                {
                    // Without field 106 both names go into field 105 joined by a space; a null
                    // part appears as "null" through string concatenation.
                    contact.addString( 105, 0, firstName + " " + secondName );
                }
                
                if ( list.isSupportedField( 115 ) )
                {
                    contact.addString( 115, 0, phone );
                }
                
                // The contact is committed before it is cached, so a ContactException from commit
                // leaves the Vector unchanged.
                commit( contact );
                
                contactVectors[ i ].addElement( contact );
                
                int offset = ( 0 );
               
                // offset counts the contacts held in earlier slots.
                for ( int j = 0 ; j < i ; ++j )
                {
                    offset += contactVectors[ j ].size();
                }
                
                // This is the new contact's global index, the last place in slot i. Example: slot
                // sizes 2 and 0 before adding to slot 1 give 2 + 1 - 1 = 2.
                result = ( offset + contactVectors[ i ].size() - ( 1 ) );
                
                break;
            }
        }
        
        if ( result == ( -1 ) )
        {
            throw new ContactException
            (
                "No list could add a contact on this phone"
            );
        }
        
        return result;
    }
    
    public static void removeContact( int index )
    {
        loadContactLists();
        
        Contact contact = ( getContact( index ) );
        
        ContactList list = ( getListForIndex( index ) );
        
        int flag = ( getListFlag( index ) );
        
        int listIndex = ( getListIndex( index ) );
        
        // Needs a writable slot that is slot 2 (flag 4) or allows action 4; otherwise the
        // ContactException carries the index and flag.
        if ( ( ( openModes[ listIndex ] & 2 ) == 2 ) &&
            ( flag == ( 4 ) || isSupportedAction2( flag, 4 ) ) )
        {
            if ( list != null && contact != null )
            {
                try
                {
                    list.removeContact( contact );
                }
                catch ( PIMException e )
                {
                    throw new ContactException( e.getMessage() );
                }
            }
            
            // The cached entry is removed after the phone list entry, so every later global index
            // shifts down by one.
            contactVectors[ listIndex ].removeElementAt( toLocalIndex
                ( index ) );
        }
        else
        {
            throw new ContactException
            (
                index,
                flag,
                "Could not add a contact to this support"
            );
        }
    }
    
    public static void addPhoneNumber
    (
        int index,
        String number
    )
    {
        loadContactLists();
        
        Contact contact = ( getContact( index ) );
        
        ContactList list = ( getListForIndex( index ) );
        
        int flag = ( getListFlag( index ) );
        
        // Needs a writable slot that is slot 2 or allows action 8; otherwise ContactException is
        // thrown.
        if ( ( ( openModes[ getListIndex( index ) ] & 2 ) == 2 ) &&
            ( flag == ( 4 ) || isSupportedAction2( flag, 8 ) ) )
        {
            if ( list.isSupportedField( 115 ) )
            {
                int countValues = ( contact.countValues( 115 ) );
                
                int maxValues = ( list.maxValues( 115 ) );
                
                // A maxValues of -1 means no limit and becomes 999. Example: a limit of 3 with
                // three numbers stored adds nothing and commits nothing, without an error.
                maxValues = ( maxValues == ( -1 ) ? ( 999 ) : maxValues );
                
                if ( maxValues - countValues > 0 )
                {
                    // The number is added with attributes 0 and committed at once; the cached
                    // Vector holds this same Contact object.
                    contact.addString( 115, 0, number );
                    
                    commit( contact );
                }
            }
        }
        else
        {
            throw new ContactException
            (
                index,
                flag,
                "Could not add a phone number to this contact for this support"
            );
        }
    }
    
    public static void removePhoneNumber
    (
        int index,
        String number
    )
    {
        loadContactLists();
        
        Contact contact = ( getContact( index ) );
        
        ContactList list = ( getListForIndex( index ) );
        
        int flag = ( getListFlag( index ) );
        
        // Needs a writable slot that is slot 2 or allows action 32.
        if ( ( ( openModes[ getListIndex( index ) ] & 2 ) == 2 ) &&
            ( flag == ( 4 ) || isSupportedAction2( flag, 32 ) ) )
        {
            if ( list.isSupportedField( 115 ) )
            {
                int countValues;
                
                if ( ( countValues = contact.countValues( 115 ) ) > 0 )
                {
                    int found = ( -1 );
                    
                    // Numbers are compared exactly; only the first match is removed, and with no
                    // match the contact is neither changed nor committed.
                    for ( int j = 0 ; j < countValues ; ++j )
                    {
                        if ( contact.getString( 115, j ).
                            compareTo( number ) == 0 )
                        {
                            found = ( j );
                            break;
                        }
                    }
                    
                    if ( found != ( -1 ) )
                    {
                        contact.removeValue( 115, found );
                        
                        commit( contact );
                    }
                }
            }
        }
        else
        {
            throw new ContactException
            (
                index,
                flag,
                "Could not remove phone number (" + number +
                    ") from this contact for this support"
            );
        }
    }
    
    public static void modifyPhoneNumber
    (
        int index,
        String oldNumber,
        String newNumber
    )
    {
        loadContactLists();
        
        Contact contact = ( getContact( index ) );
        
        ContactList list = ( getListForIndex( index ) );
        
        int flag = ( getListFlag( index ) );
        
        // Needs a writable slot that is slot 2 or allows action 16.
        if ( ( ( openModes[ getListIndex( index ) ] & 2 ) == 2 ) &&
            ( flag == ( 4 ) || isSupportedAction2( flag, ( 16 ) ) ) )
        {
            if ( list.isSupportedField( 115 ) )
            {
                int countValues;
                
                if ( ( countValues = contact.countValues( 115 ) ) > 0 )
                {
                    int found = ( -1 );
                    
                    // The loop does not stop at a match, so the last equal number is the one
                    // replaced.
                    for ( int j = 0 ; j < countValues ; ++j )
                    {
                        if ( contact.getString( 115, j ).
                            compareTo( oldNumber ) == 0 )
                        {
                            found = ( j );
                        }
                    }
                    
                    if ( found != ( -1 ) )
                    {
                        // The old value's attributes are kept and only the text changes.
                        contact.setString( 115, found,
                            contact.getAttributes( 115, found ), newNumber );
                        
                        commit( contact );
                    }
                }
            }
        }
        else
        {
            throw new ContactException
            (
                index,
                flag,
                "Could not modify the phone number (" + oldNumber +
                    ") from this contact for this support"
            );
        }
    }
    
    /**
     * Every member is static, and the private constructor prevents instances.
     */
    private PimContacts()
    {
    }
}
