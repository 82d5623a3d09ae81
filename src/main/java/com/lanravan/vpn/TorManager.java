package com.lanravan.vpn;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Manages embedded Tor process.
 *
 * The Tor binary is looked up as libtor.so in the package's nativeLibraryDir;
 * if it is not there, a copy under Context.getFilesDir() is used, extracted
 * from the assets when missing.
 */
public class TorManager {
    private static final String TAG = "TorManager";
    public static final int TOR_SOCKS_PORT = 9150;
    public static final int TOR_DNS_PORT = 5400;

    private static final String TORRC_TEMPLATE_ASSET = "tor/torrc.template";

    private final Context context;
    private Process torProcess;
    private Thread logReader;
    /**
     * Written by the reader thread and read by callers on other threads, so volatile makes updates
     * visible without locking.
     */
    private volatile boolean isBootstrapped = false;
    private volatile int bootstrapPercent = 0;
    private TorCallback callback;

    /** The GeoIP asset files need to be extracted before use by Tor. */
    private static final String GEOIP_ASSET = "tor/geoip";
    private static final String GEOIP6_ASSET = "tor/geoip6";

    public interface TorCallback {
        void onBootstrapProgress(int percent);
        void onTorReady();
        void onTorFailed(String error);
    }

    public TorManager(Context context) {
        this.context = context;
    }

    public void setCallback(TorCallback callback) {
        this.callback = callback;
    }

    public boolean isReady() {
        return isBootstrapped;
    }

    public int getBootstrapPercent() {
        return bootstrapPercent;
    }

    /**
     * Find the real Tor binary. Tries native lib dir first (bundled libtor.so),
     * then a previously extracted copy in the files dir, and finally extracts
     * the binary from the assets.
     *
     * @return File pointing to executable tor, or null if not found
     */
    private File findTorBinary() {
        // 1. Use the native lib dir from ApplicationInfo.
        String libName = "libtor.so";
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        File torFile = new File(nativeLibDir, libName);
        // The library copy must already be executable. Here it is used as is, with no permission
        // change attempted.
        if (torFile.exists() && torFile.canExecute()) {
            Log.i(TAG, "Found Tor binary at: " + torFile.getAbsolutePath());
            return torFile;
        }

        // 2. A copy already extracted to the files dir.
        File fallback = new File(context.getFilesDir(), "tor/tor-bin");
        // A copy of 100,000 bytes or less counts as incomplete and is extracted again from the
        // assets, so a truncated earlier extraction is replaced rather than run.
        if (fallback.exists() && fallback.length() > 100_000) {
            fallback.setExecutable(true, false);
            return fallback;
        }

        // 3. Extract the binary from the assets.
        try {
            extractAsset("tor/tor-arm64", fallback);
            fallback.setExecutable(true, false);
            return fallback;
        } catch (IOException e) {
            Log.e(TAG, "Cannot find or extract Tor binary", e);
            return null;
        }
    }

    /**
     * Write torrc with dynamic paths.
     */
    private File writeTorrc() throws IOException {
        File torDir = new File(context.getFilesDir(), "tor");
        File dataDir = new File(torDir, "data");
        // This creates the tor directory too, before the GeoIP files and torrc are written into
        // it.
        if (!dataDir.exists()) dataDir.mkdirs();

        // GeoIP databases must exist as real files for Tor
        File geoipFile = extractAssetIfMissing(GEOIP_ASSET, new File(torDir, "geoip"));
        File geoip6File = extractAssetIfMissing(GEOIP6_ASSET, new File(torDir, "geoip6"));

        StringBuilder torrc = new StringBuilder();
        // Both listeners bind to loopback only, on the fixed ports that callers read from
        // TOR_SOCKS_PORT and TOR_DNS_PORT.
        torrc.append("SocksPort 127.0.0.1:").append(TOR_SOCKS_PORT).append("\n");
        torrc.append("DNSPort 127.0.0.1:").append(TOR_DNS_PORT).append("\n");
        torrc.append("DataDirectory ").append(dataDir.getAbsolutePath()).append("\n");
        torrc.append("GeoIPFile ").append(geoipFile.getAbsolutePath()).append("\n");
        torrc.append("GeoIPv6File ").append(geoip6File.getAbsolutePath()).append("\n");
        // Notice-level output on stdout is what TorLogReader parses for "Bootstrapped" progress.
        // Without it, onTorReady would never fire.
        torrc.append("Log notice stdout\n");
        torrc.append("AvoidDiskWrites 1\n");
        torrc.append("DormantCanceledByStartup 1\n");
        torrc.append("AutomapHostsOnResolve 1\n");
        torrc.append("ClientOnly 1\n");
        torrc.append("SafeSocks 0\n");
        torrc.append("HardwareAccel 1\n");

        File torrcFile = new File(torDir, "torrc");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(torrcFile);
            fos.write(torrc.toString().getBytes());
        } finally {
            try { fos.close(); } catch (Exception ignored) {}
        }
        Log.i(TAG, "Torrc written: " + torrcFile.getAbsolutePath());
        return torrcFile;
    }

    /**
     * Start the Tor process.
     */
    public void startTor() {
        try {
            // Find the tor binary
            File torBinary = findTorBinary();
            // A null binary is reported through the callback and returns, and no process is
            // started.
            if (torBinary == null) {
                Log.e(TAG, "Tor binary not found!");
                if (callback != null) callback.onTorFailed("Tor binary not found");
                return;
            }

            // Write torrc config
            File torrcFile = writeTorrc();

            // Start tor process
            Log.i(TAG, "Starting Tor: " + torBinary.getAbsolutePath());
            Log.i(TAG, "Torrc: " + torrcFile.getAbsolutePath());

            ProcessBuilder pb = new ProcessBuilder(
                torBinary.getAbsolutePath(),
                "-f", torrcFile.getAbsolutePath()
            );
            // Merging stderr into stdout lets the single reader thread drain both streams. An
            // undrained pipe can fill and stall the Tor process.
            pb.redirectErrorStream(true);
            if (torBinary.getParentFile() != null) {
                pb.directory(torBinary.getParentFile());
            }

            // Set LD_LIBRARY_PATH so tor can find native libs
            pb.environment().put("LD_LIBRARY_PATH",
                context.getApplicationInfo().nativeLibraryDir + ":/system/lib64");
            pb.environment().put("HOME", context.getFilesDir().getAbsolutePath());

            // Start comes after writeTorrc, so the config file named by -f already exists when Tor
            // reads it.
            torProcess = pb.start();

            // Monitor output in background thread
            logReader = new Thread(new TorLogReader(torProcess.getInputStream(), this), "TorLogReader");
            // As a daemon thread, the reader does not keep the process alive on its own.
            logReader.setDaemon(true);
            logReader.start();

            Log.i(TAG, "Tor process started");

        } catch (IOException e) {
            Log.e(TAG, "Failed to start Tor", e);
            if (callback != null) callback.onTorFailed("Failed to start: " + e.getMessage());
        }
    }

    /**
     * Stop the Tor process.
     */
    public void stopTor() {
        // The flags are cleared first, so isReady reports false as soon as stopping begins.
        isBootstrapped = false;
        bootstrapPercent = 0;

        if (logReader != null) {
            logReader.interrupt();
            logReader = null;
        }
        if (torProcess != null) {
            try {
                torProcess.destroy();
            } catch (Exception e) {
                Log.w(TAG, "Error stopping tor", e);
            }
            torProcess = null;
        }

        Log.i(TAG, "Tor stopped");
    }

    /**
     * Extract an asset to a File if the destination doesn't exist yet.
     * Returns the destination File.
     */
    private File extractAssetIfMissing(String assetPath, File destFile) throws IOException {
        // Files of 100 bytes or less count as not yet extracted and are overwritten. A larger file
        // is reused even if its contents differ from the current asset.
        if (destFile.exists() && destFile.length() > 100) {
            return destFile;  // already extracted
        }
        extractAsset(assetPath, destFile);
        return destFile;
    }

    private void extractAsset(String assetName, File destFile) throws IOException {
        // Ensure parent dirs exist
        destFile.getParentFile().mkdirs();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the copy.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
        Log.i(TAG, "Extracted: " + assetName + " -> " + destFile.getAbsolutePath());
    }

    /**
     * Background reader for Tor stdout/stderr.
     * Parses bootstrap progress from log output.
     */
    private static class TorLogReader implements Runnable {
        private final TorManager mgr;
        private final InputStream inputStream;

        TorLogReader(InputStream inputStream, TorManager mgr) {
            this.inputStream = inputStream;
            this.mgr = mgr;
        }

        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The interrupt from stopTor is only noticed after readLine returns. The
                    // thread stays blocked until Tor prints another line or its output stream
                    // closes.
                    if (Thread.currentThread().isInterrupted()) break;
                    Log.d(TAG, "[Tor] " + line);

                    // Parse bootstrap progress: "Bootstrapped 80%"
                    if (line.contains("Bootstrapped")) {
                        // For a line like "Bootstrapped 80% (conn): ...", afterPct points at "8"
                        // and endPct at "%", so "80" is parsed.
                        int pctIdx = line.indexOf("Bootstrapped ");
                        if (pctIdx >= 0) {
                            int afterPct = pctIdx + "Bootstrapped ".length();
                            int endPct = line.indexOf('%', afterPct);
                            // This requires at least one character between the prefix and '%'. A
                            // line with "Bootstrapped %" or no '%' is skipped.
                            if (endPct > afterPct) {
                                try {
                                    int pct = Integer.parseInt(line.substring(afterPct, endPct).trim());
                                    mgr.bootstrapPercent = pct;
                                    if (mgr.callback != null) {
                                        mgr.callback.onBootstrapProgress(pct);
                                    }
                                    // The isBootstrapped check makes onTorReady fire at most once
                                    // per run. stopTor clears the flag, so the next run can fire
                                    // it again.
                                    if (pct >= 100 && !mgr.isBootstrapped) {
                                        mgr.isBootstrapped = true;
                                        Log.i(TAG, "Tor bootstrapped 100%!");
                                        if (mgr.callback != null) {
                                            mgr.callback.onTorReady();
                                        }
                                    }
                                } catch (NumberFormatException ignored) {}
                            }
                        }
                    }

                    // Parse errors
                    if (line.contains("[err]") || line.contains("Could not bind")) {
                        if (mgr.callback != null) {
                            mgr.callback.onTorFailed("Tor: " + line);
                        }
                    }
                }
            } catch (IOException e) {
                if (!Thread.currentThread().isInterrupted()) {
                    Log.w(TAG, "Tor log ended: " + e.getMessage());
                }
            } finally {
                if (reader != null) try { reader.close(); } catch (Exception ignored) {}
            }
            // The output ends when Tor exits. Unless stopTor ended it, Tor is no longer up.
            if (!Thread.currentThread().isInterrupted()) {
                mgr.isBootstrapped = false;
                mgr.bootstrapPercent = 0;
                if (mgr.callback != null) mgr.callback.onTorFailed("Tor exited");
            }
        }
    }
}
