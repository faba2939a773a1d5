/*
 * Stand-in for the indexer program that AutonomySearchEngine starts through autoindexer.sh in
 * autonomy.properties autoindexer.dir (portal/autonomy/autoindexer/); no registry serves it. A
 * program of its own, run by that script: it reads caserverautoindexer.cfg, and for each of its
 * [JobN] every second sends each file in directoryPathCSVs as IDX data (#DREREFERENCE, the
 * database, #DRECONTENT and the file's text) to the IndexPort at IndexHost: [Job0] the files the
 * search engine writes, to AutonomyThread, [Job1] the pages the basic spider fetches, to its
 * BasicSpiderAutonomyAdapter; either adds the document's fields and passes it on to the search
 * server. A file sent is deleted. It stops on action=stop at its service port, or when the portal
 * that started it ends.
 */
package com.autonomy.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The indexer: watches the directory of each job and sends its files to the job's indexing port.
 */
class AutoIndexer implements HttpHandler, Runnable {

    private ArrayList jobs = new ArrayList();
    private HashMap job;
    private HashMap service = new HashMap();

    /**
     * Starts the indexer with the configuration file given; a second indexer on the same service
     * port ends at once.
     */
    public static void main(String[] args) throws Exception {
        AutoIndexer indexer = new AutoIndexer();
        indexer.read(args[0]);
        String port = (String) indexer.service.get("SERVICEPORT");
        if (port != null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(port)), 5);
            server.createContext("/", indexer);
            server.start();
        }
        for (int i = 0; i < indexer.jobs.size(); i++) {
            AutoIndexer watcher = new AutoIndexer();
            watcher.job = (HashMap) indexer.jobs.get(i);
            Thread watch = new Thread(watcher);
            watch.setDaemon(true);
            watch.start();
        }
        while (System.in.read() >= 0) {
            // runs until the portal that started it closes its input
        }
        System.exit(0);
    }

    /**
     * Reads the [JobN] and [SERVICE] entries of the configuration file.
     */
    private void read(String cfg) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(cfg));
        HashMap block = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.startsWith("[")) {
                block = line.equals("[SERVICE]") ? service : line.startsWith("[Job") ? new HashMap() : null;
                if (block != null && block != service) {
                    jobs.add(block);
                }
            } else if (block != null && line.indexOf('=') > 0) {
                block.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        in.close();
    }

    public void run() {
        File dir = new File((String) job.get("directoryPathCSVs"));
        while (true) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                // a file still being written is left for the next round
                if (files[i].isFile() && files[i].lastModified() < System.currentTimeMillis() - 1000) {
                    try {
                        send(files[i]);
                        files[i].delete();
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void send(File file) throws Exception {
        Socket socket = new Socket((String) job.get("IndexHost"), Integer.parseInt((String) job.get("IndexPort")));
        try {
            OutputStream out = socket.getOutputStream();
            out.write(("#DREREFERENCE " + file.getAbsolutePath().replace('\\', '/') + "\n#DREDBNAME "
                + job.get("DatabaseName") + "\n#DRECONTENT\n").getBytes("ISO-8859-1"));
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            out.write("\n#DREENDDOC\n#DREENDDATA\n".getBytes("ISO-8859-1"));
            out.flush();
        } finally {
            socket.close();
        }
    }

    /**
     * Stops the indexer on action=stop.
     */
    public void handle(HttpExchange exchange) throws java.io.IOException {
        boolean stop = exchange.getRequestURI().getPath().toLowerCase().indexOf("action=stop") >= 0;
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
        if (stop) {
            System.exit(0);
        }
    }
}
