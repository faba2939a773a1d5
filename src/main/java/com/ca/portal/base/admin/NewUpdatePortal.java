/*
 * Admin module that installs a portal update in two requests: a prompt step takes an uploaded jar
 * archive, renames it with an "_update" suffix, reads its README.txt and forwards to a readme JSP
 * with the readme text and the archive path, and a save step extracts that archive into the
 * install directory. process routes on the second command word and stores the request, response,
 * user context and translator in fields that the step methods read, so those methods only work
 * after process has run. Both steps report failure through the user context message, and save
 * deletes the archive afterwards and redirects back to the module.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.GlobalData;
import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.util.FormUploadHandler;
import com.ca.portal.base.util.Version;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.resources.util.io.MiscIO;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class NewUpdatePortal implements PortalModule {

	//parameters
	public static final String README_ATTRIBUTE = "readme";
	/**
	 * Request attribute that carries the renamed archive's absolute path; savePage reads a request
	 * parameter of this same name.
	 */
	public static final String ZIPFILE_ATTRIBUTE = "zipfile";
	public static final String VERSION_INFO = "version";

	/**
	 * Compared ignoring case against whole entry names, so the readme must sit at the archive
	 * root: "readme.TXT" matches, "docs/README.txt" does not.
	 */
	private final String readmeFileName = "README.txt";

	//jsp
	private final String JSP_LOADFILE = "admin/loadupdate.jsp";
	private final String JSP_PROMPT_README = "admin/updatereadme.jsp";

	private HttpServletRequest request;
	private HttpServletResponse response;
	private StringBuffer page;
	private UserContext uc;
	private float upVersion;
	private Translator translator;

	private final String portalUpdateName = "Portal";
	private static final boolean DEBUG = false;


	public void process(HttpServletRequest request, HttpServletResponse response, PortalSession ps, ServletContext context) throws PortalException{
		this.request = request;
		this.response = response;
		uc = ps.getUserContext();
		page = (StringBuffer) request.getAttribute("buffer");
		translator = ps.getTranslator();

		//set locale
		Locale locale = translator.getLocale();
		request.setAttribute("LOCALE_NAME", locale);

		// commands[1] must exist; "save" and "prompt" are matched ignoring case, and any other
		// word shows the upload page.
		String[] commands = (String[]) request.getAttribute("commands");
		String param1 = commands[1];

		if(param1.equalsIgnoreCase("save")) {
			savePage();
		} else if ("prompt".equalsIgnoreCase(param1)){
			promptPage(context);
		} else {
			setPage(context);
		}

	}

	private void setPage(ServletContext context) {
		String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(JSP_LOADFILE).toString();
		ServletRequestUtility.forwardURL(url, context, request, response);
	}

	//extracts the update archive into the install directory
	private void savePage() throws PortalException {
		JarInputStream is = null;
		BufferedOutputStream out = null;
		String zipfilename = Misc.getParameter(request, "zipfile");
		boolean failed = false;
		File zipFile = new File(zipfilename);
		//only an update file that promptPage left in the upload folder
		if (!zipFile.getName().endsWith("_update") || !new File(GlobalData.installDir + "temp").getAbsoluteFile().equals(zipFile.getAbsoluteFile().getParentFile())) zipFile = new File("");

		// A name rejected by the check above becomes an empty path, so opening it fails and the
		// catch reports the update as invalid.
		try {
			//open with jar verification enabled
            is = new JarInputStream(new FileInputStream(zipFile), true);
            byte[] data = new byte[4096];
            // Canonical form of the install directory, against which every entry's target path is
            // checked before anything is written.
            File baseDir = new File(GlobalData.installDir, ".").getCanonicalFile();
            JarEntry je = is.getNextJarEntry();

            while(je != null) {
                //extract file
                if(GlobalData.debugMod(8)) Log.log("jar.entry="+je.getName());
                int numBytesRead = 0;
                // Entry names are resolved relative to the install directory, so "lib/a.jar" lands
                // in its lib folder.
                File file = new File(GlobalData.installDir, je.getName());
                if(!isWithinDirectory(baseDir, file)) {
                    // The entry name becomes the {0} of the user message; entries extracted before
                    // this one stay written.
                    throw new IOException(je.getName());
                }

                if(!je.isDirectory()) {
                    // Existing files are overwritten; the parent folder must already exist or come
                    // from an earlier directory entry, because FileOutputStream does not create
                    // it.
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while((numBytesRead = is.read(data)) != -1){
                        out.write(data, 0, numBytesRead);
                    }
                    //close file
                    is.closeEntry();
                    out.close();
                    // Cleared so the finally block does not close an already closed stream.
                    out = null;
                }
                else if(!file.exists()) file.mkdirs();

                je = is.getNextJarEntry();
            }

		} catch (Exception e) {
			Log.log(e);
			failed = true;
			uc.setMsg(translator.translate("Invalid update file or update failed: {0}", new String[] {e.getMessage()}));
		} finally {
			// The archive is deleted whether extraction succeeded or failed, so a failed update
			// needs a fresh upload.
			try{
				if(is != null) is.close();
				if(out!= null) out.close();
				zipFile.delete();
			} catch (IOException ex){
				Log.log(ex);
			}
		}

		//open the history file
		HashMap loaded = null;
		try {
			// The "updates" history map is read from the logs folder; if it cannot be read an
			// empty map is used, and the map is then written back to the same place.
			loaded = (HashMap) MiscIO.loadObject(new File(GlobalData.installDir + "logs"), "updates");
		} catch (IOException io){
			loaded = new HashMap();
		}
		try{
			MiscIO.saveObject(new File(GlobalData.installDir + "logs","updates"), loaded);
		}catch(IOException io){
			Log.log(io);
		}
		// The success message replaces nothing on failure, because the catch has already set the
		// error message.
		if (!failed) uc.setMsg(translator.translate("Update complete. Please restart the Portal manually."));

		try{
			// A failed redirect is only logged.
			response.sendRedirect(PathUtility.getServletRootPath() + "admin/updateportal/");
		} catch (Exception e){
			Log.log(e);
		}

	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first: with base /opt/portal, entry
	 * "../x" becomes /opt/x and is rejected.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The base itself counts as inside, which covers an entry such as "./".
		if (path.equals(basePath)) return true;
		// The separator is appended so that a sibling such as /opt/portal2/x does not match the
		// prefix /opt/portal.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix);
	}

	private void promptPage(ServletContext context) throws PortalException {
		FormUploadHandler upload = null;
		JarInputStream is = null;
		try {
			// Make a new parsing object
			List files = new ArrayList();
			// Name of the form field that carries the uploaded archive.
			files.add("IMPORTFILE");
			upload = new FormUploadHandler(request, files);
			if (GlobalData.debugMod(8)) Log.log("upFile="+upload.getUpFile());

			//open with jar verification enabled
			is = new JarInputStream(new FileInputStream(upload.getUpFile()), true);

			//change the name of the update file, copying it if the rename fails
			File oldFile = upload.getUpFile();
			String oldFileName = oldFile.getAbsolutePath();
			// savePage accepts only files whose name ends with this suffix.
			String newFileName = oldFileName + "_update";
			File newFile = new File(newFileName);

			boolean success = oldFile.renameTo (newFile);
			// renameTo can fail on some platforms, for instance across file systems; the bytes are
			// then copied and the original upload is left in place.
			if (!success){
				FileInputStream fis = new FileInputStream(oldFile);
				FileOutputStream fos = new FileOutputStream(newFile);
				DataPump.pump(fis, fos);
				fis.close();
				fos.flush();
				fos.close();
			}

			// Reads from the stream opened on the upload before the rename.
			String readme = getReadMe(is);
			is.close();

			request.setAttribute(VERSION_INFO, Version.getVersionInformation());
			request.setAttribute(README_ATTRIBUTE, readme);
			// The absolute path lets savePage check that the file sits in the install temp folder.
			request.setAttribute(ZIPFILE_ATTRIBUTE, newFile.getAbsolutePath());

			String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(JSP_PROMPT_README).toString();
			ServletRequestUtility.forwardURL(url, context, request, response);

		} catch (Exception e) {
			// Any failure, including a missing readme, shows the message on the upload page again.
			Log.log(e);
			uc.setMsg(translator.translate("Invalid update file or update failed: {0}", new String[] {e.getMessage()}));
			setPage(context);
		}
	}

	 private String getReadMe(JarInputStream is) throws SAXException, IOException {
		StringBuffer readme = new StringBuffer();

		//get the readme file data according to the name - case insensitive
		JarEntry je;
		// Skips entries until the readme is reached or the archive ends.
		do{
			je = is.getNextJarEntry();
		} while(je != null && !je.getName().equalsIgnoreCase(readmeFileName));

		// Unchecked, so promptPage's catch turns it into the user message.
		if(je == null) throw new RuntimeException(translator.translate("{0} not found in update file.", new String[] {readmeFileName}));

		int numBytesRead = 0;
		byte[] data = new byte[4096];
		while((numBytesRead = is.read(data)) != -1){
			if (je.getName().toLowerCase().startsWith("readme")) {
				// Bytes are decoded with the platform default charset, one 4096-byte chunk at a
				// time.
				readme.append(new String(data, 0, numBytesRead));
			}
		}

		return readme.toString();
	}


}
