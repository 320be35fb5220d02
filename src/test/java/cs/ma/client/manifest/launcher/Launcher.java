package cs.ma.client.manifest.launcher;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.eventservice.EventServiceStandIn;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.CheckServerConnectionEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The host: Felix with the event service and the bundle; main runs one job.
 */
public final class Launcher {

    static final EventServiceStandIn aEventService = new EventServiceStandIn();
    // Held here so that the level set by main is not lost before the service logs.
    private static final Logger aServiceLogger = Logger.getLogger("cs.ma.client.manifest.service");
    private static Felix aFramework;

    static synchronized BundleContext start() throws Exception {
        if (aFramework == null) {
            Manifest vManifest;
            try (InputStream vInputStream = Files.newInputStream(Path.of("target/classes/META-INF/MANIFEST.MF"))) {
                vManifest = new Manifest(vInputStream);
            }
            // Exporting the bundle's own Import-Package list from the system bundle lets each
            // import resolve to classes on this JVM's class path; the cache is wiped on the first
            // init only.
            aFramework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                    "felix.resolver.parallelism", "1",
                    Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, vManifest.getMainAttributes().getValue(Constants.IMPORT_PACKAGE)));
            aFramework.start();
            aFramework.getBundleContext().registerService(EventService.class, aEventService, null);
            // The reference: scheme runs the bundle in place from target/classes, so start needs a
            // built project and the project root as the working directory.
            aFramework.getBundleContext().installBundle("reference:" + new File("target/classes").toURI()).start();
        }
        return aFramework.getBundleContext();
    }

    static ManifestService getManifestService() throws Exception {
        BundleContext vContext = start();
        return vContext.getService(vContext.getServiceReference(ManifestService.class));
    }

    public static void main(String[] pArgs) throws Exception {
        Logger.getLogger("").getHandlers()[0].setLevel(Level.FINE);
        aServiceLogger.setLevel(Level.FINE);
        ManifestService vService = getManifestService();
        try {
            // Arguments are: manifest URL PATH [LAST_CHECK], verify FILE SIGNATURE KEY, download
            // URL LENGTH DEST MD5 SIGNATURE KEY, or reset URL PATH. An unknown command does
            // nothing, and too few arguments throw an exception that the catch does not take,
            // though finally still runs.
            if (pArgs[0].equals("manifest")) {
                System.out.println(vService.downloadManifestFile(new URL(pArgs[1]), Path.of(pArgs[2]),
                        pArgs.length > 3 ? Long.parseLong(pArgs[3]) : -1L));
            } else if (pArgs[0].equals("verify")) {
                vService.verifyManifest(new File(pArgs[1]), pArgs[2], Path.of(pArgs[3]));
            } else if (pArgs[0].equals("download")) {
                File vDestFile = new File(pArgs[3]);
                vService.downloadFile(new FileDownloaderFactory(), vDestFile.getName(), new URL(pArgs[1]), Long.parseLong(pArgs[2]),
                        vDestFile, pArgs[4], pArgs[5], Path.of(pArgs[6]), null);
                System.out.println("Downloaded " + vDestFile);
            } else if (pArgs[0].equals("reset")) {
                aEventService.post(new CheckServerConnectionEvent());
                System.out.println(vService.downloadManifestFile(new URL(pArgs[1]), Path.of(pArgs[2]), -1L));
            }
        } catch (IOException vException) {
            System.out.println(vException.getMessage());
        } finally {
            aFramework.stop();
            // A timeout of 0 waits without limit, so main ends only after shutdown has completed.
            aFramework.waitForStop(0);
        }
    }
}
