/*
 * Runs a single-file Java program as a child process with port argument 0, reads its first output
 * line to learn the port it bound, and hands out its URL until close() ends the process.
 * setAppSetting writes any URL into the app's manifest meta-data through the package manager
 * shadow, so code reading that setting reaches the local server.
 */
package com.tallenor.sunlocator;

import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import static org.robolectric.Shadows.shadowOf;

/** Starts one of the replacement servers of stubs/servers on a free port of 127.0.0.1. */
public class ReplacementServer implements AutoCloseable {

    private final Process process;
    public final int port;

    public ReplacementServer(String name) throws Exception {
        // Uses the same JVM that runs the tests, which can launch a .java source file directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Errors share the output stream, so if the program fails before announcing its port, the
        // first line is error text and the parse below throws.
        process = new ProcessBuilder(java, "stubs/servers/" + name + ".java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // The port is the text after the last space of the first line; for example "listening on
        // 50123" gives 50123.
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Points the app's manifest meta-data setting at this server. */
    public void setAsAppSetting(String key) throws PackageManager.NameNotFoundException {
        setAppSetting(key, url());
    }

    /**
     * Changes the installed package info in place; its meta-data bundle must already exist.
     */
    public static void setAppSetting(String key, String url) throws PackageManager.NameNotFoundException {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(app).applicationInfo.metaData.putString(key, url);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
