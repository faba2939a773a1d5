package com.ca.portal.base.spiderservice;

import com.ca.portal.base.i18n.JapaneseConverter;
import com.ca.portal.util.Log;
import com.ca.portal.util.io.DataPump;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * This is the implementation of the FileCrawler.
 * This crawler accepts a directory from the file system,
 * crawls the directory looking for all the files, creates 
 * a temp copy of the file and fires SpiderEvents containing
 * the temp location of the file
 */
public class FileCrawler implements Crawler {
    private int depth = 0;
	private long startTime = 0;
    private java.util.Locale locale = null;
    private SpiderObserver contentObservers[];
    private SpiderObserver startStopObservers[];
    private SpiderObserver errorObservers[];
    private String initialURL = "";
    private String [] ignoreFileExtensions = null;
    private String [] textExtensions = null;

    public FileCrawler(SpiderObserver[] contentObservers,
    	SpiderObserver[] startStopObservers, 
		SpiderObserver[] errorObservers, 
		Locale locale,
		String [] ignoreFileExtensions, String[] textExtensions) {
    	this.contentObservers = contentObservers;
    	this.startStopObservers = startStopObservers;
    	this.errorObservers = errorObservers;
    	this.locale = locale;
	    this.ignoreFileExtensions = ignoreFileExtensions;
		this.textExtensions = textExtensions;

    }

	/**
	 * Inits the Spider for the path specified and for the levels in the
	 * directory structure that we want to index. The depth in the directory
	 * structure that should be indexed is as follows: Any file directly
	 * under the InitUrl is indexed by specifying the depth as 1. For files
	 * that are a level deeper, specify depth as 2, and so on
	 *
	 * @param initialURL Url that the Spider starts to crawl
	 * @param depth Depth is how far we should dig.  Please specify
	 * an int greater than zero.
	 */
	public void initSpider(String initialURL, int depth) throws
		SpiderServiceException{
		// Rejects an empty URL or a depth below 1 before crawling.
		if ((initialURL == null) || (initialURL.equals("")) || (depth < 1)){
			throw new SpiderServiceException("invalid init values");
		}else{
			this.initialURL = initialURL;
			this.depth = depth;
		}

		doSpider();
	}

    /**
     *
     * method that invokes getFiles and handles the SpiderEvents for the
     * error (3) and stop (2) events
     */
    private void doSpider() {
        initialURL = initialURL.substring("file://".length(), initialURL.length());
        File f = new File(initialURL);
        // An unusable directory sends an error event, but the crawl and the stop event still
        // happen.
        if ((!f.isDirectory()) || (!f.exists()) || (!f.canRead())){
            informObservers(new SpiderEvent(SpiderEvent.SPIDER_ERROR_EVENT,
        	0,0,null,null) ,this.errorObservers);
        }
		getFiles(f, depth);
        informObservers(new SpiderEvent(SpiderEvent.SPIDER_STOP_EVENT,
        	0,0,null,null) ,startStopObservers);
    }

    /**
     * Method makes a recursive call to find all the files under the directory
     * that is specified by the initialURL parameter, down to the given depth.
     */
    private void getFiles(File directory, int depth) {
        // Depth 1 indexes only the files directly in the start directory; each directory level
        // below it uses one more step of depth.
        if (--depth < 0){
        	return;
        }
        if (directory.isDirectory()){
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++){
                if (files[i].isDirectory()) {
                    //dont increment depth here as this is a directory  that
                    // is in the current  directory
                    getFiles(files[i], depth);
                }
                // Check here for the File Extension for all the files
                else {
                    try {
                        boolean validFile = true;
                        String extension = "";
                        // With no dot, the whole file name is taken as the extension.
                        extension = 
                            files[i].getName().substring(
                                files[i].getName().lastIndexOf(".") +
                                    1);
                        if (ignoreFileExtensions != null) {
                            for (int j = 0; j < ignoreFileExtensions.length;
                                 j++) {
                                if (extension.equalsIgnoreCase(ignoreFileExtensions[j])) {
                                    validFile = false;
                                    break;
                                }
                            }
                        }

                        if (validFile) {
                            // Each file gets a temp copy plus a metadata file, which are sent
                            // together in a content (0) event; any failure is logged and the crawl
                            // moves on to the next file.
                            File tempFile = copyFile(files[i], extension);

                            // This method will ultimately return the metadata
                            // file.
                            File metadataFile =
                                createMetadataFile(tempFile, files[i]);
                            // 0: content found
                            informObservers(new SpiderEvent(SpiderEvent.SPIDER_CONTENT_EVENT,
                                                            0,
                                                            0,
                                                            files[i],
                                                            metadataFile),
                                            this.contentObservers);
                        }
                    } catch (Exception e) {
                        Log.log(e);
                    }
                }
            }               //for
        }
        return;
    }               //getFiles

    private boolean checkTextExtensions(String extension) {
        // Throws NullPointerException if textExtensions is null.
        for (int i = 0; i < textExtensions.length; i++) {
            if (extension.equalsIgnoreCase(textExtensions[i])) {
                return true;
            }
        }
        return false;
    }
	/**
	 *
	 * This method makes a temporary copy of the file needed to be put into 
	 * to the a temporary location. This file is the machined by the 
	 * various handlers of the content 
	 */

	private File copyFile(File file, String extension) throws IOException {
		java.io.FileInputStream inStream = 
			new java.io.FileInputStream(file);
		File result = File.createTempFile("spider", "."+extension,
		    new File(BasicSpider.getTempDir()));

		java.io.FileOutputStream outStream = 
			new java.io.FileOutputStream(result);
        // Japanese text files are converted to Shift_JIS
        if ((locale.equals(java.util.Locale.JAPANESE)) || 
                (locale.equals(java.util.Locale.JAPAN))){
            // For a Japanese locale only text extensions are re-encoded to Shift_JIS, and other
            // files are copied byte for byte.
            if (checkTextExtensions(extension)){
			    String s = JapaneseConverter.getDataAutoDetect(inStream);
			    JapaneseConverter.writeSjisData(s, outStream);
            } else {
                DataPump.pump(inStream, outStream);
            }
        }else{
	    DataPump.pump(inStream, outStream);
        }
	// Streams are closed only on success; an exception while copying leaves them open.
	outStream.close();
	inStream.close();
	return result;
    }               //copyFile

	/** 
     * This method creates the metadata file where the bulk of the meta
     * information is stored
	 */
	protected File createMetadataFile(File tempFile, File originalFile) 
		throws IOException {
        File metadataFile = null;
		if ((locale.equals(java.util.Locale.JAPANESE)) || 
			(locale.equals(java.util.Locale.JAPAN))) {
    		metadataFile =  createJapaneseMetadata(tempFile, originalFile);
		} else {
			metadataFile = createMetadata(tempFile, originalFile);
		}
	    return metadataFile;
	}

	private File createJapaneseMetadata(File tempFile, File originalFile) 
		throws IOException {

		String JapaneseEncoding = "Shift_JIS";
        
	    String mainName = tempFile.getName();
	    long origFileLastModified = originalFile.lastModified();
		// "spider1234.txt" gives "metadata1234.txt" in the "metadata" directory under the temp
		// file's folder, and that directory is expected to exist already.
		String metafileName = "metadata" + 
			mainName.substring("spider".length(), mainName.length());
	    String pathName = tempFile.getParent() + File.separator + "metadata";
		File metadataFile = new File(pathName, metafileName);
	    BufferedOutputStream outputStream = null;
	    //perform encoding
	    StringBuffer sb = new StringBuffer();
	    //original location
	    sb.append(new String("original.location=".getBytes(), 
	        JapaneseEncoding));
	    sb.append(originalFile.getAbsolutePath());
	    sb.append(new String("\n".getBytes(), JapaneseEncoding));
	    //temp location
	    sb.append(new String("temp.location=".getBytes(), JapaneseEncoding));
	    sb.append(new String(tempFile.getAbsolutePath().getBytes(), 
	        JapaneseEncoding));
	    sb.append(new String("\n".getBytes(), JapaneseEncoding));
	    //last modified
	    sb.append(new String("last.modified=".getBytes(), JapaneseEncoding));
	    String lastModifed = new String(origFileLastModified + "\n");
	    sb.append(new String(lastModifed.getBytes(), JapaneseEncoding));

	    //create metadata file
	    outputStream = new BufferedOutputStream(
	        new FileOutputStream(metadataFile));
	    JapaneseConverter.writeOtherData(sb.toString(), 
	        outputStream, JapaneseEncoding);
				
	    outputStream.close();

	    return metadataFile;
	}

	private File createMetadata(File tempFile, File originalFile) 
		throws IOException {

		long origFileLastModified = originalFile.lastModified();
		String absolutePath = 
			originalFile.getAbsolutePath().replace('\\','/');
		String mainName = tempFile.getName();
		String metafileName = "metadata" + 	mainName.substring(
			"spider".length(), mainName.length());
		String pathName =  tempFile.getParent() + File.separator + "metadata";
		File metadataFile = new File(pathName, metafileName);
		StringBuffer sb = new StringBuffer();
		// The lines are in key=value form and each ends with a newline, which getMetadataValue in
		// the Verity adapter relies on.
		sb.append("original.location=" + absolutePath + "\n");
		sb.append("temp.location=" + tempFile.getAbsolutePath() + "\n");
		sb.append("last.modified=" + origFileLastModified + "\n");
		ByteArrayInputStream metadataInput = new ByteArrayInputStream(sb.
			toString().getBytes());
		BufferedOutputStream outputStream = 
			new BufferedOutputStream(new FileOutputStream(metadataFile));
		DataPump.pump(metadataInput, outputStream);
		outputStream.close();
	    metadataInput.close();

		return metadataFile;
	}

	private void informObservers(SpiderEvent e, SpiderObserver[] observers){
		for (int i=0;i<observers.length;++i) {
			SpiderObserver observer = observers[i];
			observer.notify(e);
		}
	}

}
