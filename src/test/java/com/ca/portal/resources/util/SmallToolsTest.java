/*
 * Runs the command-line tools' main methods on small inputs written under target and compares what
 * they print or write. The private out helper captures printed text by swapping System.out for an
 * ISO-8859-1 stream around a Runnable and restoring it in a finally block, so each assertion sees
 * only that tool's output. MakeToPlugin and the file modes of the Sun Base64 tools write files
 * that are read back with Tools.read; the other tools are judged by their printed output. Only the
 * version test starts PortalFixture first.
 */
package com.ca.portal.resources.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.portal.base.PortalFixture;
import com.ca.portal.base.Tools;
import com.ca.portal.base.i18n.JapaneseConverter;
import com.ca.portal.base.util.Version;
import com.ca.portal.resources.Dump;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The small tools with a main, each run on input made here and judged by what it prints or writes.
 */
public class SmallToolsTest {

    @Test
    public void japaneseConverterPrintsTheEncodedForms() throws Exception {
        File f = new File("target/japanese.txt");
        // The two characters are written as EUC-JP bytes, so the converter reads a file in that
        // encoding. The expected EUC line uses lower-case hex and the other two lines upper-case,
        // so the comparison is exact on case too.
        Files.write(f.toPath(), "\u65e5\u672c".getBytes("EUC-JP"));
        String out = out(new Runnable() {
            public void run() {
                JapaneseConverter.main(new String[] {"target/japanese.txt"});
            }
        });
        // EUC, Shift_JIS and the "ISO" form, which is Shift_JIS too
        assertEquals("%c6%fc%cb%dc\n%93%FA%96%7B\n%93%FA%96%7B\n", out);
    }

    @Test
    public void versionPrintsTheVersionAndBuild() throws Exception {
        PortalFixture.start();
        String out = out(new Runnable() {
            public void run() {
                Version.main(new String[0]);
            }
        });
        // The expected text is a blank line, the version line, and one more blank line.
        assertEquals("\nVERSION 4.51, 20030603_00\n\n", out);
    }

    @Test
    public void appletPageGetsThePlugInTags() throws Exception {
        // One applet with layout attributes and a PARAM; each converted form must repeat WIDTH,
        // HEIGHT and these attributes in the same order.
        Tools.write(new File("target/applet.html"), "<HTML>\n<HEAD><TITLE>A</TITLE>\n</HEAD>\n<BODY>\n"
            + "<APPLET CODE=\"Test.class\" WIDTH=100 HEIGHT=50 NAME=clock ALIGN=\"BASELINE\" HSPACE=2 VSPACE=3>\n<PARAM NAME=\"a\" VALUE=\"1\">\n</APPLET>\n</BODY></HTML>\n");
        MakeToPlugin.main(new String[] {"target/applet.html", "target/plugin.html"});
        // These are the attributes other than CODE, WIDTH and HEIGHT, which every converted tag
        // must copy in their original order right after the size.
        String layout = " NAME=clock ALIGN=\"BASELINE\" HSPACE=2 VSPACE=3";
        String page = Tools.read(new File("target/plugin.html"));
        // the detection script inside the head, between the title and an intact </HEAD>
        assertTrue(page, page.startsWith("<HTML>\n<HEAD><TITLE>A</TITLE>\n<SCRIPT") && page.contains("</COMMENT>\n\n</HEAD>\n<BODY>"));
        // The page must hold an OBJECT tag, an EMBED tag in which the PARAM becomes the attribute
        // a="1", and the original APPLET inside an HTML comment, all with the same size and
        // layout.
        assertTrue(page, page.contains("<OBJECT classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" WIDTH=100 HEIGHT=50" + layout));
        assertTrue(page, page.contains("<EMBED TYPE=\"application/x-java-applet;version=1.2\" java_CODE=\"Test.class\" WIDTH=100 HEIGHT=50" + layout + " a=\"1\""));
        assertTrue(page, page.contains("<!--\n<APPLET CODE=\"Test.class\" WIDTH=100 HEIGHT=50" + layout + ">"));
        String out = out(new Runnable() {
            public void run() {
                ActivateWrapper.main(new String[] {"target/applet.html"});
            }
        });
        // ActivateWrapper prints instead of writing a file. It must place the same script in the
        // head and turn CODE and the applet type into PARAM elements.
        assertTrue(out, out.startsWith("<HTML>\n<HEAD><TITLE>A</TITLE>\n<SCRIPT") && out.contains("</COMMENT>\n\n</HEAD>\n<BODY>"));
        assertTrue(out, out.contains("<PARAM NAME=CODE VALUE=\"Test.class\">\n<PARAM NAME=\"type\" VALUE=\"application/x-java-applet;version=1.2\">"));
    }

    @Test
    public void eachAppletKeepsItsOwnAttributes() throws Exception {
        // Two applets, only the first with CODEBASE and ARCHIVE, to show that those attributes do
        // not carry over to the second applet.
        Tools.write(new File("target/applets.html"), "<HTML>\n<HEAD><TITLE>Two</TITLE>\n</HEAD>\n<BODY>\n<APPLET CODEBASE=\"/a\" "
            + "ARCHIVE=\"a.jar\" CODE=\"A.class\" WIDTH=1 HEIGHT=2>\n</APPLET>\n<APPLET CODE=\"T.class\" WIDTH=3 HEIGHT=4>\n</APPLET>\n</BODY></HTML>\n");
        MakeToPlugin.main(new String[] {"target/applets.html", "target/plugins.html"});
        String page = Tools.read(new File("target/plugins.html"));
        String out = out(new Runnable() {
            public void run() {
                ActivateWrapper.main(new String[] {"target/applets.html"});
            }
        });
        for (String converted : new String[] {page, out}) {
            // Each output is cut at the first T.class. Everything before the cut belongs to the
            // first applet; the rest belongs to the second, which must show no trace of a.jar or
            // "/a".
            String first = converted.substring(0, converted.indexOf("T.class"));
            String second = converted.substring(first.length());
            assertTrue(first, first.contains("java_CODE=\"A.class\" java_CODEBASE=\"/a\" java_ARCHIVE=\"a.jar\" WIDTH=1")
                && first.contains("<PARAM NAME=ARCHIVE VALUE=\"a.jar\">") && first.contains("<APPLET CODE=\"A.class\" CODEBASE=\"/a\" ARCHIVE"));
            assertTrue(second, second.contains("<APPLET CODE=\"T.class\" WIDTH=3 HEIGHT=4>") && !second.contains("a.jar") && !second.contains("\"/a\""));
        }
    }

    @Test
    public void attributesAndParamsOnTheirOwnLinesAreKept() throws Exception {
        // The APPLET tag breaks across two lines and the PARAM is indented, yet the EMBED must
        // list WIDTH, HEIGHT and the param attribute on one line after CODE.
        Tools.write(new File("target/lines.html"), "<HTML>\n<HEAD><TITLE>L</TITLE>\n</HEAD>\n<BODY>\n<APPLET CODE=\"L.class\"\n"
            + "WIDTH=7 HEIGHT=8>\n  <PARAM NAME=\"a\" VALUE=\"1\">\n</APPLET>\n</BODY></HTML>\n");
        String out = out(new Runnable() {
            public void run() {
                ActivateWrapper.main(new String[] {"target/lines.html"});
            }
        });
        assertTrue(out, out.contains("java_CODE=\"L.class\" WIDTH=7 HEIGHT=8 a=\"1\""));
    }

    @Test
    public void base64MainsEncodeAndDecode() throws Exception {
        String out = out(new Runnable() {
            public void run() {
                try {
                    Base64Encoder.main(new String[] {"-e", "hello"});
                    SunBase64Decoder.main(new String[] {"-d", "aGVsbG8="});
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so they are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        // The three labelled lines printed by the two calls are compared as one string.
        assertEquals("*** my  encoded string: |aGVsbG8=|\n*** sun encoded string: |aGVsbG8=|\n*** my  decoded string: |hello|\n", out);
        // In file mode the encoder writes the input name plus .out, and the decoder appends .out
        // again. The input's trailing newline is encoded too, so the encoded text differs from the
        // -e case and decodes back to hello followed by a newline.
        Tools.write(new File("target/b64.txt"), "hello\n");
        SunBase64Encoder.main(new String[] {"-ef", "target/b64.txt"});
        assertEquals("aGVsbG8K", Tools.read(new File("target/b64.txt.out")).trim());
        SunBase64Decoder.main(new String[] {"-df", "target/b64.txt.out"});
        assertEquals("hello\n", Tools.read(new File("target/b64.txt.out.out")));
    }

    @Test
    public void tokenizerAndDumpPrintTheirResults() throws Exception {
        String out = out(new Runnable() {
            public void run() {
                DelimitedStringTokenizer.main(new String[] {"'a b' c"});
                Dump.main(new String[0]);
            }
        });
        // The tokenizer keeps quoted text together: 'a b' c gives the two tokens a b and c.
        // Dump.main prints its two lines after them.
        assertEquals("\nParsing ['a b' c]\n  Count=2\n   [a b]\n   [c]\nin=0\nfl=3.0\n", out);
    }

    /** What the code prints to standard output while it runs. */
    private static String out(Runnable code) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush plus ISO-8859-1 on both the writing and the reading side makes each printed
        // byte come back as exactly one char.
        System.setOut(new PrintStream(buf, true, "ISO-8859-1"));
        try {
            code.run();
        } finally {
            // Restored even when the code throws, so a failing tool cannot leave later tests
            // printing into this buffer.
            System.setOut(old);
        }
        return buf.toString("ISO-8859-1");
    }
}
