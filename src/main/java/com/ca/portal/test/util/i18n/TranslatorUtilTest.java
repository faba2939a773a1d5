/*
 * Builds a StringProperties from a properties file and passes it, with a set of root directories,
 * to the TranslatorUtil constructor. The test uses fixed paths, while main takes them from the
 * command line. No result is checked, so any work happens inside the constructor.
 */
package com.ca.portal.test.util.i18n;

import com.ca.portal.base.i18n.StringProperties;
import com.ca.portal.util.i18n.TranslatorUtil;

import java.io.File;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TranslatorUtilTest extends TestCase
{
    public TranslatorUtilTest(String name)
    {
        super(name);
    }

    public static Test suite()
    {
        return new TestSuite(TranslatorUtilTest.class);
    }

    protected void setUp() throws Exception
    {
        //nothing so far.
    }

    public void testTranslatorUtil() throws Exception
    {
        File[] roots= new File[2];
        roots[0] =new File("L:\\cvs_portal\\portal\\source\\com");
        roots[1] =new File("L:\\cvs_portal\\portal\\portalserver\\webpages\\jsp");
        StringProperties sp= new StringProperties("L:\\cvs_portal\\portal\\source\\portal.properties");
        System.out.println("num entires="+sp.getMaxCounter());
        TranslatorUtil tutil= new TranslatorUtil(sp,roots);
    }
    public static void main(String[] args) throws Exception
    {
        // At least one root and the property file are needed, so fewer than two arguments prints
        // usage and returns.
        if(args.length<2)
        {
            System.out.println("num args = "+args.length+", you need at least 2.");
            System.out.println("usage: TranslatorUtilTest rootpath0 rootpath1 ... propertyFile");
            return;
        }

        // The last argument is the property file and every earlier one is a root, so "a b
        // p.properties" gives roots a and b.
        String propertyFile= args[args.length-1];
        File[] roots= new File[args.length-1];
        for(int i=0;i<roots.length;i++)
        {
            roots[i] = new File(args[i]);
            // Stops at the first root that is not an existing directory, before the property file
            // is read.
            if(!roots[i].isDirectory())
            {
                System.out.println(roots[i].getName()+" is not a directory.");
                return;
            }
        }

        StringProperties sp= new StringProperties(propertyFile);
        System.out.println("num entries="+sp.getMaxCounter());
        TranslatorUtil tutil= new TranslatorUtil(sp,roots);
    }
}
