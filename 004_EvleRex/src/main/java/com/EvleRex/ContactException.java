package com.EvleRex;

/**
 * Thrown by PimContacts when the phone's contact lists refuse an operation or a support lacks the
 * permission for it.
 */
public class ContactException extends RuntimeException
{
    public ContactException( String message )
    {
        super( message );
    }

    public ContactException( int index, int flag, String message )
    {
        super( message + " : index=" + index + ", support=" + flag );
    }
}
