package com.ca.portal.resources.util;

import static org.junit.Assert.assertEquals;

import com.ca.portal.base.Tools;

import java.io.File;

import org.junit.Test;

/**
 * An ini file whose first line is a value pair outside any section is read, changed and saved.
 */
public class IniFileTest {

    @Test
    public void pairBeforeTheFirstSectionIsKept() throws Exception {
        File f = new File("target/top.ini");
        Tools.write(f, "top=1\n[s]\nk=v\n");
        IniFile ini = new IniFile(f.getPath());
        ini.set("s", "k2", "x", true);
        assertEquals("v", ini.get("s", "k"));
        ini.save();
        assertEquals("top=1\n[s]\nk=v\nk2=x\n", Tools.read(f));
    }
}
