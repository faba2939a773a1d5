/*
 * Reads rmiserver.properties from the directory named by the portal.prop.dir system property, then
 * starts an RMI registry and binds remote server objects into it. init installs an optional custom
 * socket factory and unbinds and unexports whatever a previous init set up. It then records host
 * and port, creates or locates the registry, and starts each server listed by the numbered
 * lookup.name and lookup.class keys. startServer and stopServer build URLs from the host and port
 * stored on the singleton, so init should run before registerRMIServer.
 */
package com.ca.portal.base.properties;

import com.ca.portal.base.GlobalData;
import com.ca.portal.resources.util.PropFile;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

public class RMIManager extends PropFile
{
    /**
     * Only gates the final log line of init.
     */
    private static boolean DEBUG = false;

    /**
     * Key whose value gives how many numbered server entries init reads.
     */
    public static final String NUM = "num";
    /**
     * Keys for numbered entries get a suffix through getProperty, so entry 0 is lookup.name.0 and
     * lookup.class.0.
     */
    public static final String LOOKUP_NAME = "lookup.name";
    public static final String LOOKUP_CLASS = "lookup.class";

    public static final String CUSTOM_SOCKET_FACTORY = "custom.socket.factory";
    /**
     * Shared across calls; once set, the next init treats it as a live registry to tear down.
     */
    private static Registry registry;
    private static RMIManager instance = new RMIManager();
    private static boolean isInited = false;

    private String host;
    private int port;
    /**
     * Numbers instance names rpc0, rpc1 and so on, restarting at zero on each init.
     */
    private int count;
    /**
     * Holds every server passed to rebind so a later init can unexport it.
     */
    private List list = new ArrayList();

    private RMIManager()
    {
        super(System.getProperty("portal.prop.dir") + "rmiserver.properties");
    }

    public static RMIManager getInstance()
    {
        return instance;
    }

    public String getProperty(String propertyName,int num) throws IOException
    {
        return get(propertyName + "." + num);
    }

    public void init(String host, int port)
    {
        final String customSocketFactory = get(CUSTOM_SOCKET_FACTORY);
        if(customSocketFactory!=null && customSocketFactory.length()!=0)
        {
            try {
                // The named class needs a public no-argument constructor and must extend
                // RMISocketFactory; any failure is only logged and init goes on.
                RMISocketFactory.setSocketFactory((RMISocketFactory)Class.forName(customSocketFactory).newInstance());
            }
            catch (Exception e) {
                Log.log(e);
            }
        }

        final Translator translator = TranslatorController.getInstance().getDefaultTranslator();

        if(GlobalData.debugMod(8192))
        {
            String [] args = {
                host,
                Integer.toString(port)
            };
            Log.log(translator.translate("RMIServer: host={0}, port={1}",args));
        }

        try
        {
            if(registry!=null)
            {
                String [] names = registry.list();
                for(int i = 0;i<names.length;i++)
                {
                    instance.stopServer(names[i]);
                }
                Remote [] objects = new Remote[list.size()];
                list.toArray(objects);
                for(int i = 0;i<objects.length;i++)
                    UnicastRemoteObject.unexportObject(objects[i],true);
                list = new ArrayList();
            }
            // the old names are unbound above through the old host and port
            this.host = host;
            this.port = port;
            this.count = 0;
            try {
                // If the port already has a registry in this JVM or is taken, creation fails and a
                // stub for the local registry on that port is used instead.
                registry =  LocateRegistry.createRegistry(port);
            }
            catch (Exception e) {
                registry = LocateRegistry.getRegistry(port);
            }
            
            // A missing or non-numeric num throws here; it is caught below and no servers start.
            // If one startServer fails, the entries after it are skipped.
            final int num = Integer.parseInt(get(NUM));
            for(int i = 0;i<num;i++)
                startServer(new RMIServerInfo(getProperty(LOOKUP_NAME,i),getProperty(LOOKUP_CLASS,i)));

            if(GlobalData.debugMod(8192))
            {
                String [] args = {
                    host,
                    Integer.toString(port)
                };
                Log.log(translator.translate("RMI Registry listening on host [{0}], port [{1}]",args) + '\n');
            }

        }
        catch (Exception e)
        {
            Log.log(e);
        }
        if(DEBUG)
            Log.log("RMI Registry bind");
    }

    private void startServer(RMIServerInfo info) throws Exception {

        // Post-increment, so the first server gets rpc0.
        final String instanceName = "rpc" + (count++);
        // For example, host localhost, port 1099 and name Quotes give //localhost:1099/Quotes.
        final String url = "//" + instance.host + ":" + instance.port + "/" + info.getName();

        if(GlobalData.debugMod(8192))
        {
            Log.log(TranslatorController.getInstance().getDefaultTranslator().translate("RMI Server: Starting {0}",new String[]{url}));
        }
        final RemoteServer server = info.newInstance(instanceName);
        // Added before rebind, so a server whose binding fails is still unexported on the next
        // init.
        list.add(server);
        // Replaces any object already bound under the same name.
        Naming.rebind(url,server);
    }

    public void stopServer(String name) throws Exception
    {
        final String url = "//" + instance.host + ":" + instance.port + "/" + name;
        if(GlobalData.debugMod(8192))
        {
            Log.log(TranslatorController.getInstance().getDefaultTranslator().translate("RMI SERVER: Stopping {0}",new String[]{url}));
        }        
        Naming.unbind(url);
    }
    
    /**
     * Numbering of instance names continues from the count left by init.
     */
    public void registerRMIServer(String newName,String newClass) throws Exception
    {
        RMIServerInfo info = new RMIServerInfo(newName,newClass);
        startServer(info);
    }

    private class RMIServerInfo
    {
        private String name;
        private String className;

        RMIServerInfo(String _name, String _className)
        {
            this.name = _name;
            this.className = _className;
        }

        String getName()
        {
            return name;
        }

        String getClassName()
        {
            return className;
        }

        /**
         * The class must declare a constructor taking one String, which receives the instance name
         * such as rpc3. A result that is not a RemoteServer fails the cast.
         */
        RemoteServer newInstance(String instanceName) throws Exception {

            final Class cls = Class.forName(className);
            // The String class is looked up once and cached in stringClass.
            final Class [] constructorSignature = new Class [] {
                stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
            };
            final Constructor constr = cls.getDeclaredConstructor(constructorSignature);
            final Object [] constructorParameters = new Object [] {instanceName};
            return (RemoteServer)constr.newInstance(constructorParameters);
        }

        static Class loadClass(String className)
        {
            try
            {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                // Turns the checked exception into an error so callers need no catch.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        static Class stringClass;
    }
}
