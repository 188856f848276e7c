// Stand-in for the ProSyst mBS SimpleLogin service interface, which no registry serves.
package com.prosyst.mbs.services.useradmin;

public interface SimpleLogin {

	Authorization login(String username, String password) throws Exception;

	Authorization login(String username, String algorithm, Object credential) throws Exception;

	Authorization setAuthorization(Object context, Authorization auth);

	Authorization getAuthorization(Object context);
}
