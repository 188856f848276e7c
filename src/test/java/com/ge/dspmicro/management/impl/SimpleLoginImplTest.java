package com.ge.dspmicro.management.impl;

import static org.junit.Assert.*;

import com.ge.dspmicro.security.admin.impl.SecurityUtilsImpl;
import com.prosyst.mbs.services.useradmin.Authorization;

import java.io.File;

import org.apache.felix.useradmin.filestore.RoleRepositoryMemoryStore;
import org.apache.felix.useradmin.impl.EventDispatcher;
import org.apache.felix.useradmin.impl.RoleRepository;
import org.apache.felix.useradmin.impl.UserAdminImpl;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.service.useradmin.UserAdminListener;

public class SimpleLoginImplTest {

	private static ManagementResources _resources = ManagementResources.getInstance();

	private UserAdmin userAdmin;

	private SimpleLoginImpl simpleLogin;

	@Before
	public void startOverEmptyStore() throws Exception {
		// delete returns false without error when the file is absent, so the first run needs no
		// check.
		new File(SimpleLoginImpl.CRED_STORE_PATH).delete();
		simpleLogin = start();
	}

	// Joins a SimpleLoginImpl as SCR does, over a fresh User Admin
	private SimpleLoginImpl start() throws Exception {
		EventAdmin events = new EventAdmin() {
			public void postEvent(Event event) {}
			public void sendEvent(Event event) {}
		};
		// Events go nowhere and no listeners exist; a new memory store per call means each start()
		// yields an empty User Admin.
		userAdmin = new UserAdminImpl(new RoleRepository(new RoleRepositoryMemoryStore()), new EventDispatcher(events, () -> new UserAdminListener[0]));
		SimpleLoginImpl login = new SimpleLoginImpl();
		login.setUserAdmin(userAdmin);
		login.setSecurityUtils(new SecurityUtilsImpl());
		// References are set before activate, matching the order in which SCR binds static
		// references.
		login.activate(null);
		return login;
	}

	private User user(String name) {
		// getRole gives null for an unknown name, and the cast passes that null through.
		return (User) userAdmin.getRole(name);
	}

	@Test
	public void startCreatesDefaultAdministratorWhoLogsIn() throws Exception {
		Authorization auth = simpleLogin.login("predix", "predix2test");
		assertEquals("predix", auth.getName());
		assertTrue(auth.hasRole("administration"));
		// A wrong password and an unknown user give the same message, so a caller cannot tell
		// which was wrong.
		assertEquals("Not Authorized", assertThrows(Exception.class, () -> simpleLogin.login("predix", "wrong")).getMessage());
		assertEquals("Not Authorized", assertThrows(Exception.class, () -> simpleLogin.login("nobody", "predix2test")).getMessage());

		// A restart where administrators exist changes nothing
		Object hash = user("predix").getCredentials().get("PassHash");
		simpleLogin.activate(null);
		assertEquals(hash, user("predix").getCredentials().get("PassHash"));
	}

	@Test
	public void createCredentialChecksPolicyAndStoresHash() throws Exception {
		User operator = (User) userAdmin.createRole("operator", Role.USER);
		// "short1" has six characters, under the minimum of 8.
		IllegalPasswordException e = assertThrows(IllegalPasswordException.class, () -> simpleLogin.createCredential(operator, "short1"));
		// The expected message is the two resource strings joined by a newline.
		assertEquals(_resources.getString("SimpleLoginImpl.illegalPassword") + "\n" + _resources.getString("PasswordPolicy.policyDescription"), e.getMessage());
		// A user rejected on its first password is removed from User Admin.
		assertNull(userAdmin.getRole("operator"));

		// A user that has a credential stays
		assertThrows(IllegalPasswordException.class, () -> simpleLogin.createCredential(user("predix"), "short1"));
		assertNotNull(userAdmin.getRole("predix"));

		// The role is created again because the failed call removed it.
		User newOperator = (User) userAdmin.createRole("operator", Role.USER);
		simpleLogin.createCredential(newOperator, "secret123");
		assertEquals("operator", simpleLogin.login("operator", "secret123").getName());

		// The changed password is read back from the store over an empty User Admin
		simpleLogin.createCredential(user("predix"), "changed42");
		// start() replaces userAdmin with an empty one, so this login succeeding shows activation
		// loaded the new password from the store.
		assertEquals("predix", start().login("predix", "changed42").getName());
	}

	@Test
	public void passwordPolicy() {
		assertTrue(PasswordPolicy.checkPasswordLegal("predix", "secret123"));
		// Seven characters, one under the minimum.
		assertFalse(PasswordPolicy.checkPasswordLegal("predix", "secre12"));
		// Letters only, no digit.
		assertFalse(PasswordPolicy.checkPasswordLegal("predix", "secretpass"));
		// Digits only, no letter.
		assertFalse(PasswordPolicy.checkPasswordLegal("predix", "12345678"));
		// Contains the user name in upper case; the check lowercases both sides before comparing.
		assertFalse(PasswordPolicy.checkPasswordLegal("predix", "myPREDIX2machine"));
	}
}
