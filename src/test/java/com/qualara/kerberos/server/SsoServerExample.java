package com.qualara.kerberos.server;

import java.io.File;
import java.nio.file.Files;

/**
 * Signs each user named on the command line on to an SsoServer, with tickets from an in-process
 * Apache Kerby KDC, and prints what the server makes of it.
 */
public class SsoServerExample
{
   public static void main(String[] args) throws Exception
   {
      if (args.length == 0)
      {
         System.out.println("usage: mvn -B -q test-compile exec:java -Dexec.args=\"user [user ...]\"");
         return;
      }
      File dir = Files.createTempDirectory("sso").toFile();
      TestKdc.configure(dir);
      try
      {
         for (String user : args)
         {
            // A server's GSS context serves one handshake
            SsoServer server = new SsoServer(dir.getPath());
            TestKdc.Client client = new TestKdc.Client(user);
            byte[] reply = server.validateSsoToken(client.initSecContext(new byte[0]));
            client.initSecContext(reply);
            System.out.println(user + ": status " + server.getStatus() + ", logon user " + server.getLogonUser()
                  + ", reply token " + reply.length + " bytes, mutual auth " + client.isEstablished());
            server.completeSso();
         }
      }
      finally
      {
         TestKdc.stop();
      }
   }
}
