package com.ca.portal.util;

import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * MultiFileUploadHandler provides retrieval of a multi part mime file
 * upload request filled with a set of parameters some of which are considered
 * files to be uploaded.
 *
 * This basic implementation of multi part mime upload is based on the RFC 1867.
 *
 * This class in no way tries to fully implement the MIME and should be consider
 * as a basic non-portable implementation, meant for basic file upload jobs.
 */
public class MultiFileUploadHandler {

    /** Enables or disables debug output */
    private static final boolean DEBUG = false;

    /** HashMap to store uploaded paramter to their value. */
    private HashMap params;

    /** Array list of UploadedFileData objects which help describe the uploaded file */
    private ArrayList uploadedFiles;

    /** Servlet input stream from which to read the file */
    private ServletInputStream in;

    /** Delimiter which separates parameters (including files). */
    private String delim;

    /** Assume that any line of data will not be larger than this size */
    public static final int BYTE_LENGTH = 4096;

    /** If the client supports, this will have the charset of the input form */
    private String charset = null;

    /** total length of the request content */
    private int contentLength = 0;

    /** total length up to now */
    private int totalRead = 0;

    /**
     * MultiFileUploadHandler constructor parses the input stream from the request
     * and extracts both files and parameters/values if any.
     *
     * Note that this implementation will end up saving on disk every file that
     * it finds. The savePath is where the file is saved. The member function
     * getFiles() returns an array of UploadedFileData objects which correspond to the
     * file contents stored on disk.
     *
     * @param req is the HttpServletRequest which contains the information
     * @param files an array list of request parameters corresponding to the files to be uploaded.
     * @param savePath a string defining where to store the uploaded file(s).
     * @exception Exception on error.
     */
    public MultiFileUploadHandler(HttpServletRequest req, List files, String savePath) throws Exception {

        // A missing or non-numeric Content-Length header makes parseInt throw. The value marks
        // where getNextParameter stops reading.
        contentLength = Integer.parseInt(req.getHeader("Content-Length"));

        uploadedFiles = new ArrayList();
        params = new HashMap();

        // get the input stream of the request
        in = req.getInputStream();

        // get the delimiter of the input from the header of this request
        delim = req.getContentType();

        // without a content type, the delimiter is read from the first line
        if (delim == null) {
            // The line end is trimmed off so that it does not become part of the delimiter.
            delim = getNextLine().trim();
        }
        if (delim.indexOf("boundary=") != -1) {
            // Skips the 9 chars of "boundary="; parts are separated by "--" plus the boundary,
            // e.g. "boundary=xyz" gives "--xyz".
            delim = delim.substring(delim.indexOf("boundary=") + 9, delim.length());
            delim = "--" + delim;
        }

        // get all the parameter/values and stop before each file.
        UploadedFileData oneFile = new UploadedFileData();

        // get paramName/filename pairs from the request payload
        // value of filename is stored into oneFile but is not returned
        String nextParam, value = null;
        // The loop ends when getNextParameter returns null, i.e. once Content-Length bytes are
        // counted or the stream ends.
        while ((nextParam = getNextParameter(oneFile)) != null) {
            // Only names listed in files are written to disk; every other part is read as text.
            if (files.contains(nextParam)) {
                // nextParameter is a file indeed
                OutputStream outFile = null;
                // Create a temporary file on the server to save the data to.
                File upFile = File.createTempFile("temp_", "", new File(savePath));
                // Associate the deletion of the temporary file to the closing of the VM.
                upFile.deleteOnExit();
                // The file is registered before its content is written and is kept even if writing
                // fails.
                oneFile.setUpFile(upFile);
                oneFile.setParamName(nextParam);

                try {
                    // Open the file out stream. We assume that file are binary!
                    outFile = new BufferedOutputStream(new FileOutputStream(upFile));
                    // Consumes the part body up to and including its boundary line.
                    dumpFileContents(outFile, req);
                } catch (FileNotFoundException e) {
                    Log.log(e);
                } finally {
                    if (outFile != null) {
                        try {
                            outFile.close();
                        } catch (Exception e) {
                            Log.log(e);
                        }
                    }
                }
                // Save the oneFile object.
                uploadedFiles.add(oneFile);
            } else {
                // get multiline value for descriptions
                if (nextParam.equals("DESCRIP") || nextParam.equals("DESCRIPTION")) {
                    // The multi-line read consumes the closing boundary line; the value keeps its
                    // line ends.
                    params.put(nextParam, getNextLines());
                }
                // GROUP may appear several times; its values are joined with commas.
                else if (nextParam.equals("GROUP")) {
                    if (params.containsKey(nextParam)) {
                        value = (String) params.get(nextParam);
                        // appends the current value to the other values for GROUP
                        value = value + "," + getNextLines();
                        if (value != null && value.trim().length() > 0) {
                            value = value.trim();
                        }
                    }
                    else {
                        value = getNextLines();
                        if (value != null && value.trim().length() > 0) {
                            value = value.trim();
                        }
                    }
                    params.put(nextParam, value);
                }
                // simple case for parameters which fit on a single line
                else {
                    // The value keeps its line end, which getParam trims. The boundary line after
                    // it is left unread and skipped by getNextParameter, since it holds no
                    // "name=".
                    params.put(nextParam, getNextLine());
                }

                // if the charset is reported as part of the request we will
                // use it for reading the following lines!
                if (nextParam.equalsIgnoreCase("CHARSET")) {
                    // The CHARSET value itself is decoded with the previous charset, or the
                    // platform default.
                    charset = (String) params.get(nextParam);

                    // keep only the first line of the value
                    charset = new BufferedReader(new StringReader(charset)).readLine();
                }
            }
            // A fresh holder for each part, so that stored files never share state.
            oneFile = new UploadedFileData();
        }
    }

    /**
     * Useful when values of uploaded paramters can be multilines (like description of file)
     * Note that we stop reading when we hit boundaries (the boundary line is consumed).
     *
     * @return a string containing multilines.
     */
    private String getNextLines() throws IOException {

        // Lines longer than BYTE_LENGTH arrive in several reads. readLine returns -1 at end of
        // stream, which ends the loop.
        byte inByt[] = new byte[BYTE_LENGTH];
        StringBuffer retStr = new StringBuffer();

        String lastLine = "";

        int readLine;
        while ((readLine = in.readLine(inByt, 0, BYTE_LENGTH)) > 0) {

            // count bytes read
            totalRead += readLine;

            if (charset != null) {
                lastLine = new String(inByt, 0, readLine, charset);
            }
            else {
                lastLine = new String(inByt, 0, readLine);
            }

            // if end of section, break!
            if (lastLine.startsWith(delim)) {
                break;
            }
            retStr.append(lastLine);
        }
        return retStr.toString();
    }

    /**
     * Method to get a parameter value given its name. The value will be trimmed
     * if it is not null. If this parameter is null will return an empty string.
     *
     * @param paramName the parameter name.
     */
    public String getParam(String paramName) {
        // A missing or blank value returns "", never null.
        String value = (String) params.get(paramName);
        if (value != null && value.trim().length() > 0) {
            value = value.trim();
        }
        else {
            value = "";
        }
        return value;
    }

    /**
     * Note that the array returned contains UploadedFileData objects which hold the
     * file location path on the server and the upload file name.
     *
     * @return an array of the upload results for each file.
     */
    public UploadedFileData[] getFiles() {
        // Files appear in the order their parts came in the request.
        UploadedFileData[] aFiles = new UploadedFileData[uploadedFiles.size()];
        uploadedFiles.toArray(aFiles);
        return aFiles;
    }

    /**
     * Reads a single line of the request.
     *
     * @return a string containing the next parameter value.
     */
    private String getNextLine() throws IOException {

        byte inByt[] = new byte[BYTE_LENGTH];
        int bytesRead = in.readLine(inByt, 0, BYTE_LENGTH);
        totalRead += bytesRead;

        if (bytesRead > 0) {
            if (charset != null) {
                return new String(inByt, 0, bytesRead, charset);
            }
            else {
                return new String(inByt, 0, bytesRead);
            }
        }
        else {
            // Returns "" at end of stream or on an empty read.
            return "";
        }
    }

    /**
     * Scan the next parameter, extract its data and return its paramName.
     *
     * @return the paramName
     */
    private String getNextParameter(UploadedFileData oneFile) throws IOException {

        int nameAt = 0, filenameAt = 0;
        int nameEnd = 0, filenameEnd = 0;

        int idx = -1;

        // init values to be returned
        String paramName = null;

        int bytesRead = -1;
        byte inByt[] = new byte[BYTE_LENGTH];
        String line = null;

        while (true) {

            // have we reached the end of stream?
            if (contentLength == totalRead) {
                // Stops once exactly Content-Length bytes have been counted; paramName is then
                // still null.
                break;
            }

            bytesRead = in.readLine(inByt, 0, BYTE_LENGTH);
            totalRead += bytesRead;

            if (bytesRead < 0) {
                break;
            }

            // Header lines are decoded with the platform default charset to find "name=".
            line = new String(inByt, 0, bytesRead);

            // could look like this:
            // Content-Disposition: form-data; name="file1"; filename="dummy.txt"
            // Content-Disposition: form-data; name="desc"
            nameAt = line.indexOf("name=");
            if (nameAt == -1) {
                continue;
            }

            // +6 skips `name="`, e.g. `name="file1"` gives "file1". Assumes "name=" comes before
            // "filename=" on the line, since indexOf takes the first match.
            nameEnd = line.indexOf("\"", nameAt + 6);
            paramName = line.substring(nameAt + 6, nameEnd);

            // now we want to isolate the filename
            if ((filenameAt = line.indexOf("filename=")) != -1) {
                // Decoded again with the form charset so that non-ASCII file names come out right.
                if (charset != null) {
                    line = new String(inByt, 0, bytesRead, charset);
                }
                // +10 skips `filename="`.
                filenameEnd = line.indexOf("\"", filenameAt + 10);
                String filename = line.substring(filenameAt + 10, filenameEnd);

                // Filenames that are http URLs are kept as they are, so that they
                // do not get turned into a path like D:\http:\...
                boolean hackFilename = !filename.toLowerCase().startsWith("http");

                // any path information needs to be stripped from the full path as only the
                // filename is needed.
                if (hackFilename && (idx = filename.lastIndexOf("\\")) != -1) {
                    // set the filename to the current file name
                    filename = filename.substring(idx + 1);
                }

                // fix problem when the browser passes an empty filename
                if (filename.length() == 0) {
                    // A null filename marks a file field submitted without a file.
                    filename = null;
                }
                // save filename-string into oneFile object. We leave
                // the extraction of actual filename to UploadedFileData.
                oneFile.setFilename(filename);
            }

            // at the end of this we expect some values to be read in order:
            // - contentName
            // - contentType (optional)
            // - one empty line

            bytesRead = in.readLine(inByt, 0, BYTE_LENGTH);
            totalRead += bytesRead;
            line = new String(inByt, 0, bytesRead);

            // if we found a contentType.
            if ((idx = line.indexOf("Content-Type:")) != -1) {
                // see if we have to guess the content-type
                oneFile.setContentType(Misc.guessContentType(oneFile.getFilename(), line.substring(idx + "Content-Type: ".length()).trim()));

                // this will now be the empty (end of line) line before the file content
                bytesRead = in.readLine(inByt, 0, BYTE_LENGTH);
                totalRead += bytesRead;
            }
            // Only lines without "name=" make the loop repeat.
            break;
        }
        return paramName;
    }

    /**
     * Dumps the file's content to the specified disk location.
     *
     * @param out is the output stream pointing to the output file
     * @return a boolean indicating if the operation is ok or not.
     */
    private boolean dumpFileContents(OutputStream out, HttpServletRequest req) throws IOException {
        int bytesRead = 0;
        byte inByt[] = new byte[BYTE_LENGTH];

        // The last two bytes of each line are held back because the line end before the boundary
        // belongs to the delimiter, not the file. E.g. "abc\r\n" writes "abc" and holds "\r\n",
        // which is written only if another data line follows.
        byte[] lastBytes = new byte[2];
        int lastBytesSize = 0;
        boolean ptrnFound = false;

        while (!ptrnFound) {
            bytesRead = in.readLine(inByt, 0, BYTE_LENGTH);

            // count bytes read
            totalRead += bytesRead;

            // End of stream ends the file without error.
            if (bytesRead < 0) {
                ptrnFound = true;
                continue;
            }

            // Test if next line is a --BOUNDARY...
            // (a line of the boundary's length plus the line end, or the
            // closing boundary with its two trailing dashes)
            if (bytesRead == (delim.length() + 2) || bytesRead == (delim.length() + 4)) {
                String tempStr = null;
                // The request must carry a Translator under "TRANSLATOR_ID"; its locale picks the
                // encoding used to check for the boundary.
                Translator tr = (Translator) req.getAttribute("TRANSLATOR_ID");
                String encoding = EncodingManager.getEncodingFromLocale(tr.getLocale());
                tempStr = new String(inByt, 0, bytesRead, encoding);
                // At the boundary the held-back line end is dropped, never written.
                if (tempStr.indexOf(delim) >= 0) {
                    ptrnFound = true;
                    continue;
                }
            }

            // Write the bytes held back from the previous line, now that we
            // are sure that it did not end the file.
            if (lastBytesSize > 0) {
                out.write(lastBytes, 0, lastBytesSize);
            }

            // Hold back the last two chars, which may be the line end
            // before the boundary.
            if (bytesRead > 1) {
                lastBytes[0] = inByt[bytesRead - 2];
                lastBytes[1] = inByt[bytesRead - 1];
                lastBytesSize = 2;
                out.write(inByt, 0, (bytesRead - 2));
            } // Short read of lone \r or \n. Keep one char.
            else {
                lastBytes[0] = inByt[0];
                lastBytesSize = 1;
            }
        } // End of decoding.

        // Closes the stream here; the caller closes it again in its finally block.
        out.flush();
        out.close();

        // Always returns true; failures surface only as IOException.
        return true;
    } // End of dumpFileContents
} // End of MultiFileUploadHandler class
