/*
 * Adapts a standard OSGi User Admin authorization to the ProSyst Authorization type by passing
 * name and role queries straight to the wrapped object.
 */
package com.ge.dspmicro.management.impl;

import com.prosyst.mbs.services.useradmin.Authorization;

/**
 * The ProSyst authorization over the one the User Admin gives.
 */
public class AuthorizationImpl implements Authorization {

	/**
	 * Every method delegates here, so a null given to the constructor fails on the first call.
	 */
	private final org.osgi.service.useradmin.Authorization _authorization;

	public AuthorizationImpl(org.osgi.service.useradmin.Authorization authorization) {
		_authorization = authorization;
	}

	@Override
	public String getName() {
		return _authorization.getName();
	}

	@Override
	public boolean hasRole(String name) {
		return _authorization.hasRole(name);
	}

	@Override
	public String[] getRoles() {
		return _authorization.getRoles();
	}
}
