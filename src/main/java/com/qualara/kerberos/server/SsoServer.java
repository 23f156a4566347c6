package com.qualara.kerberos.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SsoServer 
{
   /**
    * Object identifier of the Kerberos V5 GSS-API mechanism. It restricts the acceptor credential
    * to Kerberos.
    */
   private static final String krb5MechOIDStr = "1.2.840.113554.1.2.2";
   private static final String Krb5ConfigProperty="java.security.krb5.conf";
   private static final String Krb5KeytabName="krb5.keytab";
   
   public static final int SSO_SUCCESS=1;
   public static final int SSO_CONTINUE=2;
   public static final int SSO_FAILURE=0;   
   
   private static final String login_config_name="ModelerSsoServer";   
 
   private GSSContext gssCtx;
   private int status;
   private byte[] credCache=null;
   
   public SsoServer (String cfgPath) throws GeneralSecurityException
   {
      status = SSO_SUCCESS;
      InitializeSsoServer( cfgPath );
   }
   
   private void InitializeSsoServer( String cfgPath ) throws GeneralSecurityException
   {
       // Find the location of the config
       if ((cfgPath == null) || (cfgPath.length() == 0)) {
           // Install path
           String classname = this.getClass().getName();
           String resname = classname.replaceAll("\\.", "/") + ".class";

           // The config directory comes from where this class was loaded. A jar URL such as
           // "file:/opt/app/lib/m.jar!/com/qualara/..." ends up as "/opt/app/lib/sso/".
           // Escapes such as "%20" are decoded; a "+" stays as it is.
           cfgPath = URLDecoder.decode(this.getClass().getClassLoader().getResource(resname).getPath()
                 .replace("+", "%2B"), StandardCharsets.UTF_8);
           String os = System.getProperty("os.name");
           if (cfgPath.length() > 0) {
               // On Windows the leading slash goes too, so "file:/C:/app/lib/m.jar!..." becomes
               // "C:/app/lib/m.jar!...".
               if (os.startsWith("Windows")) {
                   if (cfgPath.startsWith("file:/") || cfgPath.startsWith("/")) {
                       cfgPath = cfgPath.substring(cfgPath.indexOf("/") + 1);
                   }
               } else if (cfgPath.startsWith("file:")) {
                   cfgPath = cfgPath.substring(cfgPath.indexOf(":") + 1);
               }
               // Everything from "!" onward is the entry path inside the jar. Cutting it leaves
               // the jar file path.
               if (cfgPath.contains("!")) {
                   cfgPath = cfgPath.substring(0, cfgPath.indexOf("!"));
               }
               // Keeps the directory up to and including its last "/". From then on cfgPath always
               // ends with "sso/".
               cfgPath = cfgPath.substring(0, cfgPath.lastIndexOf("/") + 1) + "sso/";

               System.setProperty(Krb5ConfigProperty, cfgPath + "krb5.conf");
           }
       } else {
           // Explicit path
           String pathSep = System.getProperty("file.separator");
           // Check if the path passed in has a trailing separator
           if (cfgPath.endsWith(pathSep))
               pathSep="";
           // pathSep is blanked above when cfgPath already ends with a separator, so the name
           // never gets a doubled separator.
           System.setProperty(Krb5ConfigProperty,cfgPath+pathSep+"krb5.conf");
       }
       // This creates an instance of our Configuration class for use by the LoginContext:
       Configuration.setConfiguration( new InternalConfiguration(cfgPath) );

       // Get a LoginContext that we can use for authentication:
       LoginContext loginCtx = new LoginContext(login_config_name);
       // Let's get a subject using our LoginContext. This will authenticate the credentials:
       loginCtx.login();
       // With the authenticated subject, create the GSSContext that will be used
       // to authenticate the client:
       Subject.doAs(loginCtx.getSubject(), new PrivilegedAction () {
          
          public Object run() 
          {
             try
             {
                GSSManager manager = GSSManager.getInstance();
   
                // Create a GSSCredential that contains a server principal
                // and the requested lifetime to use when creating a GSSContext
                // for accepting security contexts.
                GSSCredential servCred = manager.createCredential(null, GSSContext.DEFAULT_LIFETIME,
                         new Oid(krb5MechOIDStr), GSSCredential.ACCEPT_ONLY);
   
                // Create a GSSContext that can be used to accept a security context.
                gssCtx = manager.createContext(servCred);
             }
             catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
                // The constructor still succeeds when this fails, with status SSO_FAILURE. The
                // null context makes validateSsoToken throw on every call.
                gssCtx = null;
                status = SSO_FAILURE;
             }
             
             return null;
          } // end of run
       }); // end Subject.doAs
       
       loginCtx.logout();
   } // end of InitializeSsoServer
   
   public int getStatus() 
   {
      return status;
   }

   /**
    * Feeds one client token into the handshake and returns the reply token, which may be null.
    * SSO_CONTINUE means another client token is needed.
    */
   public byte[] validateSsoToken(byte [] inToken) throws SsoException
   {
      if ( gssCtx == null )
      {
         status = SSO_FAILURE;
         throw new SsoException("No GssContext has been created"); 
      }
      if ( inToken == null || inToken.length == 0 )
      {
         status = SSO_FAILURE;
         throw new SsoException("Input token is null or length is zero");         
      }
      
      byte[] outToken=null;
      try
      {
         outToken = gssCtx.acceptSecContext( inToken, 0, inToken.length );
         status = SSO_SUCCESS;
      }
      catch (GSSException e) 
      {
         // Release the context and report the failure
         completeSso();
         status = SSO_FAILURE;
         throw new SsoException(e.getLocalizedMessage());
      }
      
      if (!gssCtx.isEstablished()) 
      {
         status = SSO_CONTINUE;
      } 
      else 
      {
         if (gssCtx.getCredDelegState()) 
         {
            // check for forwardable credentials
            try
            {
               // access the delegated credential
               gssCtx.getDelegCred();
            }
            catch ( GSSException e)
            {
               // ignored
            }
         }
      }
      
      return outToken;
   }
   
   public String getLogonUser()
   {
      String user=null;
      
      if( gssCtx != null && gssCtx.isEstablished() )
      {
         try
         {
            GSSName name = gssCtx.getSrcName();
            if( name != null )
            {
               user = name.toString();
               int i=0;
               // Drops the realm, so "user@REALM" gives "user". Null is returned until the context
               // is established.
               if( ( i = user.indexOf("@") ) != -1 )
               {
                  user=user.substring(0, i);
               }
            }
         }
         catch (GSSException e)
         {
            user=null;
         }
      }

      return user;
   }
   
   public void setCredentialCache( byte[] cache )
   {
      credCache = cache;
   }
   
   public byte[] getCredentialCache()
   {
      return credCache;
   }
   
   public void completeSso()
   {
      if( gssCtx != null )
      {
         try
         {
            gssCtx.dispose();
         }
         catch( GSSException e )
         {
            // The finally block still runs, so the context is nulled even when dispose fails.
            // Repeated calls do nothing.
            return;
         }
         finally
         {
            gssCtx = null;
         }
      }
   }
   
   class InternalConfiguration extends Configuration {

      private String cfgPath;

      InternalConfiguration(String cfgPath)
      {
          this.cfgPath=cfgPath;
      }
      
      /**
       * Only login_config_name has an entry. Any other name gets null.
       */
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {

         if( name.equals(login_config_name) )
         {
            AppConfigurationEntry[] entry = new AppConfigurationEntry[1];

            String krb5Class = null;
            Map<String, String> options=null;
            
                options = new HashMap<String, String>();
                  
                krb5Class="com.ibm.security.auth.module.Krb5LoginModule";
                  
                String pathSep = System.getProperty("file.separator");
                  
                String keytabName=null;
                if( cfgPath.endsWith(pathSep) )
                   keytabName = cfgPath + Krb5KeytabName; 
                else
                   keytabName = cfgPath + pathSep + Krb5KeytabName;
                  
                options.put("useKeytab", "File:"+pathSep+pathSep+pathSep+keytabName);         
                options.put("credsType", "acceptor");
                
            entry[0] = new AppConfigurationEntry( krb5Class, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options );
            
            return entry; 
         }
         else
         {
            return null;
         }
      }

      /**
       * Entries are rebuilt on every lookup, so there is no state to reload.
       */
      public void refresh() {}
   }

}
