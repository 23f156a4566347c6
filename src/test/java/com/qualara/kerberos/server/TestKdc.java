package com.qualara.kerberos.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * One Apache Kerby KDC for the whole JVM, on loopback, and a client of the JDK's own that logs its
 * users in and builds their tokens for the service HTTP/localhost.
 */
final class TestKdc
{
   static final String REALM = "QUALARA.TEST";
   private static final String SERVICE = "HTTP/localhost@" + REALM;
   private static final String PASSWORD = "secret";
   private static SimpleKdcServer kdc;

   /**
    * Starts the KDC on first use, then puts its krb5.conf and the service's krb5.keytab into dir.
    */
   static synchronized void configure(File dir) throws Exception
   {
      if (kdc == null)
      {
         kdc = new SimpleKdcServer();
         kdc.setWorkDir(Files.createTempDirectory("kdc").toFile());
         kdc.setKdcHost("localhost");
         kdc.setKdcRealm(REALM);
         kdc.setAllowUdp(false);
         kdc.setKdcTcpPort(NetworkUtil.getServerPort());
         kdc.init();
         kdc.start();
         kdc.createPrincipal(SERVICE, PASSWORD);
         // The JDK reads krb5.conf once, on first use
         System.setProperty("java.security.krb5.conf", new File(kdc.getWorkDir(), "krb5.conf").getPath());
      }
      dir.mkdirs();
      Files.copy(new File(kdc.getWorkDir(), "krb5.conf").toPath(), new File(dir, "krb5.conf").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      kdc.exportPrincipal(SERVICE, new File(dir, "krb5.keytab"));
   }

   static synchronized void stop() throws Exception
   {
      kdc.stop();
   }

   /**
    * A user, created on first use and logged in, whose GSS context asks for mutual authentication.
    */
   static final class Client
   {
      private final Subject subject;
      private final GSSContext context;

      Client(String user) throws Exception
      {
         synchronized (TestKdc.class)
         {
            if (kdc.getKadmin().getPrincipal(user + "@" + REALM) == null)
            {
               kdc.createPrincipal(user, PASSWORD);
            }
         }
         Configuration config = new Configuration()
         {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
               return new AppConfigurationEntry[] { new AppConfigurationEntry(
                     "com.sun.security.auth.module.Krb5LoginModule",
                     AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of()) };
            }
         };
         LoginContext login = new LoginContext("client", new Subject(), callbacks ->
         {
            for (Callback callback : callbacks)
            {
               if (callback instanceof NameCallback)
                  ((NameCallback) callback).setName(user);
               else
                  ((PasswordCallback) callback).setPassword(PASSWORD.toCharArray());
            }
         }, config);
         login.login();
         subject = login.getSubject();
         GSSManager manager = GSSManager.getInstance();
         context = manager.createContext(manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
               new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
         context.requestMutualAuth(true);
      }

      /**
       * Returns the next token for the service: the first one when serverToken is empty.
       */
      byte[] initSecContext(byte[] serverToken) throws Exception
      {
         return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () ->
               context.initSecContext(serverToken, 0, serverToken.length));
      }

      boolean isEstablished()
      {
         return context.isEstablished();
      }
   }
}
