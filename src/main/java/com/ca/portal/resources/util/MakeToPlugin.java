package com.ca.portal.resources.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.NoSuchElementException;

public class MakeToPlugin {

  String outFile;

  MakeToPlugin(String[] args) {
    try {

      // Read the source client.
      BufferedReader in = new BufferedReader(
        new FileReader(args[0]));

      StringBuffer contents = new StringBuffer("");
      String line;

      // Line ends are kept: ActivateWrapper puts its script before the line end in front of </HEAD>.
      while ((line = in.readLine()) != null)
        contents.append(line).append("\n");

      in.close();

      // Convert the page to its plug-in form
      ActivateWrapper wrapper = new ActivateWrapper(contents.toString());

      String converted = "";
      try {
        converted = wrapper.convert();
      } catch (NoSuchElementException e) {
        System.err.println("\n" + args[0] + " has not been formatted correctly for proper convertion.");
        System.err.println("\nRules:");
        System.err.println(" 1) There cannot be any spaces between value pairs.");
        System.err.println(" 2) All NAMEs and VALUEs must be in quotes.");
        System.err.println("\nExample:");
        System.err.println("  <PARAM NAME=\"aName\" VALUE=\"aValue\">\n");
        System.exit(0);
      }

      // Write to the outfile if one was given, otherwise overwrite the infile
      if (args.length > 1) {
        outFile = args[1];
      } else {
        // With no outfile given, the input file is overwritten in place.
        outFile = args[0];
      }

      // Write the plug-in client.
      PrintWriter writer = new PrintWriter(new BufferedWriter(
        new FileWriter(outFile)));

      writer.println(converted);
      writer.close();

    } catch (IOException e) {
      System.err.println("IOException occurred");
    }
  }

  public static void main(String[] args) {

    if (args.length == 0) {
      System.err.println("\nUsage:");
      System.err.println("   java MakeToPlugin <infile> [outfile]\n");
      System.exit(0);
    }

    new MakeToPlugin(args);
  }
}
