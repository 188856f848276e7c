// Stand-in for the ProSyst mBS Authorization, which no registry serves.
package com.prosyst.mbs.services.useradmin;

public interface Authorization extends org.osgi.service.useradmin.Authorization {
}
