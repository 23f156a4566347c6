package com.qualara.kerberos.server;

/**
 * Thrown by SsoServer when a client token can't be accepted.
 */
public class SsoException extends Exception
{
   public SsoException(String message)
   {
      super(message);
   }
}
