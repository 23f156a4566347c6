/*
 * Stand-in for IBM Java's Kerberos login module, which only IBM's runtime holds, so that the library
 * runs on other JDKs. It reads the options SsoServer sets and hands the work on to the JDK's own
 * com.sun.security.auth.module.Krb5LoginModule. On IBM Java the runtime's own class is found first.
 */
package com.ibm.security.auth.module;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Krb5LoginModule implements LoginModule
{
   private final LoginModule jdkModule = new com.sun.security.auth.module.Krb5LoginModule();
   private File keytab;

   public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
                          Map<String, ?> options)
   {
      Map<String, String> jdkOptions = new HashMap<String, String>();
      String useKeytab = (String) options.get("useKeytab");
      if (useKeytab != null)
      {
         // "File:" and three separators stand before the keytab path
         keytab = new File(useKeytab.replaceFirst("(?i)^file:[/\\\\]{3}", ""));
         jdkOptions.put("useKeyTab", "true");
         jdkOptions.put("keyTab", keytab.getPath());
         jdkOptions.put("storeKey", "true");
         jdkOptions.put("doNotPrompt", "true");
      }
      if ("acceptor".equals(options.get("credsType")))
      {
         // "*" takes every key in the keytab, whatever its principal
         jdkOptions.put("principal", "*");
         jdkOptions.put("isInitiator", "false");
      }
      jdkModule.initialize(subject, callbackHandler, sharedState, jdkOptions);
   }

   public boolean login() throws LoginException
   {
      // The JDK's module takes a missing keytab for an empty one when no principal is named
      if (keytab != null && !keytab.isFile())
      {
         throw new LoginException("Keytab " + keytab + " does not exist");
      }
      return jdkModule.login();
   }

   public boolean commit() throws LoginException
   {
      return jdkModule.commit();
   }

   public boolean abort() throws LoginException
   {
      return jdkModule.abort();
   }

   public boolean logout() throws LoginException
   {
      return jdkModule.logout();
   }
}
