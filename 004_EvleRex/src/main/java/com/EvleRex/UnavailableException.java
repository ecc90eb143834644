/*
 * Unchecked exception for a missing resource, where getResourceName returns the bare name such as
 * "Camera" and the message reads "Camera is not available on this phone".
 */
package com.EvleRex;

public class UnavailableException extends RuntimeException {

    private String message;

    public UnavailableException(String resourceName) {
        super(resourceName + " is not available on this phone");
        this.message = resourceName;
    }

    public String getResourceName() {
        return this.message;
    }
}
