// Stand-in for the maker's OSGi utilities.
package com.sonymobile.cs.osgi.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class OSGiServiceLookUpUtil {

    private final BundleContext aBundleContext;

    public OSGiServiceLookUpUtil(BundleContext pBundleContext) {
        aBundleContext = pBundleContext;
    }

    public Object getService(Class<?> pClass) {
        ServiceReference<?> vReference = aBundleContext.getServiceReference(pClass.getName());
        return vReference == null ? null : aBundleContext.getService(vReference);
    }
}
