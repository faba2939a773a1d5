package com.ca.portal.resources;

import com.ca.portal.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

public class Dump
{

   public static void main(String [] args)
   {
      int in = 0;
      double fl = 0.0;

      // Runs the loop 10000001 times, since i counts down to and including 0.
      for (int i=10000000; i >= 0; i--)
      {
         in = (in + 3)/6 * 3;
         fl = (fl + 3)/6.0 * 3;
      }
      System.out.println("in=" + in);
      System.out.println("fl=" + fl);
   }


   /**
     * Returns information about all fields of an object.
     * @param o		Object to describe.
     */

    public static String fields(Object o)
    {
	String s = "";

    	Class c = o.getClass();
	// Only fields declared by the object's own class are listed, not inherited ones.
	Field fields[] = c.getDeclaredFields();

	// A field that cannot be read is listed with the exception's class name instead of its value,
	// so one failure does not stop the listing.
	for (int i=0; i < fields.length; i++)
	    try {
		fields[i].setAccessible(true);
		s += it(fields[i].getName(), fields[i].get(o));
	    }
	    catch (Exception e) {
	    	s += fields[i].getName() + ": (" + e.getClass().getName()
		      + ")\n";
	    }

	return s;
    }

    /**
     * Iterates over objects of arrays.
     * @param name	Descriptive name for this object.
     * @param o		Object to iterate.
     */

    public static String it(String name, Object o)
    {
	String s = "";

	System.out.println("dump called");

	try
	{
	    // A cast failure means o is not an object array and falls through to plain printing; null
	    // casts without error and yields an empty string here, so the null branch below is reached
	    // only for non-array cases.
	    Object[] a = (Object[])o;
	    for (int i=0; i < a.length; i++)
		s += it(name + "[" + i + "]", a[i]);
	    return s;
	}
	catch (Exception e) {}

	s = name + ": ";

	if (o == null)
	{
	    s += "(null)\n";
	    return s;
	}

	// Primitive arrays are not Object[], so they are printed with their default toString rather
	// than element by element.
	s += o.toString() + "\n";

	return s;
    }

	/**
		Serializes an object to a file.
		@param	o	Object to be serialized.
		@param	filename	Filename to write the object to.
	*/

	public static void writeObject(Object o, String filename)
	{
		// Any failure is logged and the success message is skipped; the stream is not closed when
		// writeObject throws.
		try
		{
			FileOutputStream fs = new FileOutputStream(filename);
			new ObjectOutputStream(fs).writeObject(o);
			fs.close();
		}
		catch(Exception e)
		{
			Log.log(e);
			return;
		}
		System.out.println("Wrote " + filename);
	}

	/**
		Reads an object from a file that was created by serializing.
		@param	filename	File to reconstruct the object from.
		@return Object	A reference to the object.
	*/

	public static Object readObject(String filename)
	{
		Object o = null;
		try
		{
			FileInputStream fs = new FileInputStream(filename);
			o = new ObjectInputStream(fs).readObject();
			fs.close();
		}
		catch(Exception e)
		{
			Log.log(e);
			return null;
		}
		System.out.println("Read " + filename);
		return o;
	}

}
