package com.amazon.clouddrive.exceptions;

/**
 * Stand-in for the Amazon Cloud Drive SDK's CloudDriveException: a request the service refused,
 * such as one with a refused token or for a missing node.
 */
public class CloudDriveException extends Exception {

    public CloudDriveException(String message, Throwable cause) {
        super(message, cause);
    }
}
