package com.stalker.CGPro;

/**
 * Stand-in for the admin CLI library's exception: the reason the stand-in server refused a call.
 */
public class CGProException extends Exception
{
    public CGProException(String reason)
    {
        super(reason);
    }
}
