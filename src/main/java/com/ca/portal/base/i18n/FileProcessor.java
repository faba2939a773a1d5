/*
 * Rewrites translation calls in one source file so that the first string argument holds the id of
 * the second, display string in a StringProperties table. The constructor reads the file and runs
 * process once per call pattern, each pass feeding the next. New strings get fresh ids from the
 * table, and id conflicts are collected as messages. saveTo writes the text back only if some
 * pattern was found.
 */
package com.ca.portal.base.i18n;

import com.ca.portal.resources.util.StringUtil;

public class FileProcessor {
	private StringProperties mStringProperties = null;
	private String mContent = null;;
	private boolean mChanged = false;;
	private String mNewLine = System.getProperty("line.separator");
	private String mFilename = null;
	private StringBuffer mErrorMessage = new StringBuffer();

    public FileProcessor(String filepath, StringProperties sp) {
    	mFilename = filepath;
    	System.err.println("processing ..."+filepath);
    	mStringProperties = sp;
    	
    	// With a blank path, mContent stays null and nothing is read.
    	if (filepath == null || filepath.trim().length() == 0) {
    		return;
    	}
		mContent = FileIO.open(filepath);
		mContent = process(mContent, "tr.translate(");
		mContent = process(mContent, "g.f (");
		mContent = process(mContent, "tr.translate(");
		mContent = process(mContent, "g.s (");
		mContent = process(mContent, "s.s(");
		mContent = process(mContent, "s.f(");
		mContent = process(mContent, "TranslatorController.getInstance().getDefaultTranslator().translate(");
		mContent = process(mContent, "SsI18n.getInstance().f(");
    }

    public boolean isChanged() {
    	return mChanged;
    }

    public String getContent() {
    	return mContent;
    }

    public void saveTo(String path) {
    	if (mChanged) {
			FileIO.save(path, mContent);
    	}
    }

    private String process(String content, String pattern) {
		StringBuffer sb = new StringBuffer();
		String old = content;
		
		// Escaped quotes become \^ while scanning, so every quote found below delimits a literal;
		// they are restored in each piece that is appended.
		old = StringUtil.replaceAll(old, "\\\"", "\\^");
		int index = -1;
		while((index = old.indexOf(pattern)) != -1) {
			// Set on any match, even one that is then left unchanged below.
			if (!mChanged) {
				mChanged = true;
			}
            int comma = old.indexOf(",", index);
			int firstquote = old.indexOf("\"", index);
			int secondquote = old.indexOf("\"", firstquote + 1);
			int thirdquote = old.indexOf("\"", secondquote + 1);
			int fourthquote = old.indexOf("\"", thirdquote + 1);
			int closeparenthesis = old.indexOf(")", fourthquote);
			// The call is kept as it is unless the first literal closes before the comma and the
			// text after the comma starts with a quote. With no comma, comma is -1 and the call is
			// kept. Scanning then resumes after the pattern.
			if (firstquote >= secondquote || secondquote >= comma
					|| !old.substring(comma + 1).trim().startsWith("\"")) {
				sb.append(StringUtil.replaceAll(old.substring(0, index), "\\^", "\\\""));
				sb.append(pattern);
				old = old.substring(index + pattern.length());
				continue;
			}
			String id = old.substring(firstquote + 1, secondquote);
			id = id.trim();
			// The display string is taken from the second literal, for example translate("", "OK")
			// gives displayString = OK.
			String displayString = old.substring(thirdquote + 1, fourthquote);
			displayString = StringUtil.replaceAll(displayString, "\\^", "\\\"");
			String newId = mStringProperties.getIdFromString(displayString);
			// A new display string gets the next numeric id, for example 42 when the highest id is
			// 41. An empty id takes the known id, and a differing non-empty id is kept and
			// reported.
			if (newId == null) {
				id = mStringProperties.addNewString(displayString);
			} else if (!id.equals("")) {
				if (!id.equals(newId)) {
            		String anotherString = mStringProperties.getStringFromId(id);
            		if (displayString.equals(anotherString)) {
					    mErrorMessage.append(displayString+" is associated with "+
                                id+" and "+newId+mNewLine);
            		} else {
					    mErrorMessage.append("*****In "+mFilename+", "+displayString+" is associated with "+
                                id+" which should be "+newId+mNewLine);
            		}
				}
			} else {
				id = newId;
			}
			sb.append(StringUtil.replaceAll(old.substring(0, index), "\\^", "\\\""));
			// Only the text up to the closing quote of the second literal is replaced; any further
			// arguments and the closing parenthesis stay in the remaining text.
			sb.append(pattern+"\""+id+"\",\""+displayString+"\"");
			old = old.substring(fourthquote + 1);
		} // end while
		old = StringUtil.replaceAll(old, "\\^", "\\\"");
		sb.append(old);
		return sb.toString();
    }

    public String getErrorMessage() {
    	return mErrorMessage.toString();
    }


	public static void main(String[] argv) {
        if (argv.length != 3) {
            System.out.println("Usage java FileProcessor oldPropertyFile path newPropertyFile");
        }
		System.out.println("argv 0 = "+argv[0]);
		System.out.println("argv 1 = "+argv[1]);
		System.out.println("argv 2 = "+argv[2]);
		StringProperties sp = new StringProperties(argv[0]);
        FileProcessor fp = new FileProcessor(argv[1], sp);
        System.out.println("content=|"+fp.getContent()+"|");
        System.out.println("error=|"+fp.getErrorMessage()+"|");
		sp.saveProperties(argv[2]);
	}
}
