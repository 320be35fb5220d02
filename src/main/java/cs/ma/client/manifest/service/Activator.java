/*
 * On bundle start, publishes one new ManifestServiceImpl as the ManifestService service, without
 * properties; the framework withdraws it when the bundle stops.
 */
package cs.ma.client.manifest.service;

import com.sonymobile.cs.ma.client.api.ManifestService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext pContext) {
        pContext.registerService(ManifestService.class, new ManifestServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext pContext) {
    }
}
