/*
 * Tests for SsoServer, each run against a fresh temporary folder that TestKdc fills with krb5.conf
 * and a service keytab. Servers are built from an explicit folder or from the sso folder beside
 * the compiled class, and users sign on through TestKdc.Client, which sends the first token and
 * checks the server's reply. All tests share one KDC for the JVM, the java.security.krb5.conf
 * system property and the JAAS configuration the server installs.
 */
package com.qualara.kerberos.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SsoServerTest
{
   @TempDir
   File dir;

   @BeforeEach
   void configure() throws Exception
   {
      // The KDC starts only on the first call in the JVM; later calls just copy krb5.conf and
      // export the keytab again.
      TestKdc.configure(dir);
   }

   /**
    * Runs one user's handshake through server and returns the reply token.
    */
   private static byte[] signOn(SsoServer server, String user) throws Exception
   {
      TestKdc.Client client = new TestKdc.Client(user);
      // An empty input makes the client build its first token. Feeding the server's reply back
      // completes mutual authentication, so isEstablished holds only if that reply is valid.
      byte[] reply = server.validateSsoToken(client.initSecContext(new byte[0]));
      client.initSecContext(reply);
      assertTrue(client.isEstablished());
      assertEquals(SsoServer.SSO_SUCCESS, server.getStatus());
      return reply;
   }

   @Test
   void startsFromAnExplicitDir() throws Exception
   {
      // The folder is given with and without a trailing separator, and both must give the same
      // krb5.conf path.
      for (String path : new String[] { dir.getPath(), dir.getPath() + File.separator })
      {
         assertEquals(SsoServer.SSO_SUCCESS, new SsoServer(path).getStatus());
         assertEquals(new File(dir, "krb5.conf").getPath(), System.getProperty("java.security.krb5.conf"));
      }
      // With the keytab gone, the login inside the constructor must fail.
      new File(dir, "krb5.keytab").delete();
      assertThrows(LoginException.class, () -> new SsoServer(dir.getPath()));
   }

   @Test
   void startsFromTheInstallLocation() throws Exception
   {
      // The install location is a folder named sso beside SsoServer.class, and both null and ""
      // send the server there.
      File sso = new File(new File(SsoServer.class.getResource("SsoServer.class").toURI()).getParentFile(), "sso");
      try
      {
         TestKdc.configure(sso);
         for (String path : new String[] { null, "" })
         {
            SsoServer server = new SsoServer(path);
            assertEquals(new File(sso, "krb5.conf").getPath(), System.getProperty("java.security.krb5.conf"));
            signOn(server, "carol");
         }
      }
      finally
      {
         // Removed in finally so a later server given a null path does not find this folder.
         for (File file : sso.listFiles())
         {
            file.delete();
         }
         sso.delete();
      }
      // Loaded from a folder whose name has a space, so its URL holds "%20".
      File spaced = new File(dir, "my app/com/qualara/kerberos/server");
      spaced.mkdirs();
      // Only plain files are copied, meaning the package's class files, into a folder whose path
      // contains a space.
      for (File file : sso.getParentFile().listFiles(File::isFile))
      {
         Files.copy(file.toPath(), new File(spaced, file.getName()).toPath());
      }
      TestKdc.configure(new File(spaced, "sso"));
      // With the platform loader as parent, SsoServer is loaded from the copy rather than the test
      // classpath. The krb5.conf path must come out decoded, with a real space.
      URLClassLoader loader = new URLClassLoader(new URL[] { new File(dir, "my app").toURI().toURL() },
            ClassLoader.getPlatformClassLoader());
      loader.loadClass(SsoServer.class.getName()).getConstructor(String.class).newInstance((String) null);
      assertEquals(new File(spaced, "sso/krb5.conf").getPath(), System.getProperty("java.security.krb5.conf"));
   }

   @Test
   void acceptsAUsersToken() throws Exception
   {
      SsoServer server = new SsoServer(dir.getPath());
      assertNull(server.getLogonUser());
      assertTrue(signOn(server, "alice").length > 0);
      assertEquals("alice", server.getLogonUser());
      server.completeSso();
   }

   @Test
   void failsOnBadTokensAndEndedContexts() throws Exception
   {
      SsoServer server = new SsoServer(dir.getPath());
      // Both null and an empty array give the same message and leave the status at SSO_FAILURE.
      for (byte[] token : new byte[][] { null, {} })
      {
         assertEquals("Input token is null or length is zero",
               assertThrows(SsoException.class, () -> server.validateSsoToken(token)).getMessage());
         assertEquals(SsoServer.SSO_FAILURE, server.getStatus());
      }
      assertThrows(SsoException.class, () -> server.validateSsoToken(new byte[] { 1, 2, 3 }));
      assertEquals(SsoServer.SSO_FAILURE, server.getStatus());

      // After a rejected token, or after completeSso, the server has no context, and any further
      // token is refused with its own message.
      SsoServer ended = new SsoServer(dir.getPath());
      ended.completeSso();
      for (SsoServer each : new SsoServer[] { server, ended })
      {
         assertEquals("No GssContext has been created",
               assertThrows(SsoException.class, () -> each.validateSsoToken(new byte[] { 1 })).getMessage());
         assertEquals(SsoServer.SSO_FAILURE, each.getStatus());
      }
   }

   @Test
   void configuresTheLoginEntryAlone() throws Exception
   {
      // Building a server must install a configuration with exactly one login entry, in acceptor
      // mode, and no fallback entry for other names.
      new SsoServer(dir.getPath());
      Configuration config = Configuration.getConfiguration();
      AppConfigurationEntry[] entries = config.getAppConfigurationEntry("ModelerSsoServer");
      assertEquals(1, entries.length);
      assertEquals("com.ibm.security.auth.module.Krb5LoginModule", entries[0].getLoginModuleName());
      assertEquals("acceptor", entries[0].getOptions().get("credsType"));
      assertNull(config.getAppConfigurationEntry("other"));
   }
}
