/*
 * Provides a login service that checks a username and password against a bcrypt hash kept in the
 * user's UserAdmin credentials, and mirrors each hash into an encrypted properties file on disk.
 * On activation it makes sure the administration group has a member, creating a default user if it
 * has none. That user's hash comes from the file when the file has an entry for it, otherwise from
 * a password given as a system property. createCredential checks the password policy, hashes the
 * password, sets the credential and rewrites the whole store; loadCreds and saveCreds decrypt and
 * encrypt the store through the injected security utilities. Both injected services must be bound
 * before activate runs, because activation reads UserAdmin and may read and write the store.
 */
package com.ge.dspmicro.management.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.prosyst.mbs.services.useradmin.Authorization;
import com.prosyst.mbs.services.useradmin.SimpleLogin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.mindrot.jbcrypt.BCrypt;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is ignored and the component is immediate, so activate runs as soon as its
 * references are bound, without waiting for a consumer.
 */
@Component(configurationPolicy = ConfigurationPolicy.ignore, name = SimpleLoginImpl.SERVICE_PID, provide = { SimpleLogin.class }, immediate = true)
public class SimpleLoginImpl implements SimpleLogin {

	private static Logger _logger = LoggerFactory.getLogger(SimpleLoginImpl.class);
	
	public static final String SERVICE_PID = "com.ge.dspmicro.management";
	
	private static ManagementResources _resources = ManagementResources.getInstance();
	
	// Default username and password
	private static final String ADMINISTRATION_DEFAULT_USER = "predix";
	// Read once when the class loads, so setting the property later has no effect.
	private static final String ADMINISTRATION_DEFAULT_PW   = System.getProperty("predix.default.password");
	private static final String ADMINISTRATION_GROUP        = "administration";
	// Key under which the bcrypt hash string sits in each user's credentials dictionary; login,
	// createCredential and createDefaultUser all use it.
	private static final String HASH_KEY                    = "PassHash";

	// Falls back to the working directory when the home property is unset; for example, a home of
	// /opt/x gives the store path /opt/x/security/users.store.
	private static final String ROOT_FOLDER			= ((System.getProperty("predix.home.dir") == null) ?
										   System.getProperty("user.dir") :
										   System.getProperty("predix.home.dir")) 
										   + File.separator;
	private static final String SECURITY_FOLDER		= ROOT_FOLDER + "security" + File.separator;
	public static final String CRED_STORE_PATH = SECURITY_FOLDER + "users.store";
	
	// The bcrypt salt rounds
	private static final int SALT_ROUNDS        = 9;

	private UserAdmin userAdmin;

	private ISecurityUtils securityUtils;
	
	@Activate
	public void activate(ComponentContext ctx) throws Exception {
		
		/*
		 * Initialize the default admin user
		 */
		createDefaultUser(ADMINISTRATION_DEFAULT_USER, ADMINISTRATION_DEFAULT_PW);

		if (_logger.isDebugEnabled()) {
			_logger.debug("Authentication Service Started");
		}
	}
	
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Authentication Service Stopped");
		}
	}
			
	
	@Override
	public Authorization login(String username, String password) throws Exception {
		
		Role role = userAdmin.getRole(username);
		
		// getRole returns groups as well as users, and null for unknown names, so only real users
		// reach the hash check.
		if (role != null && role.getType() == Role.USER) {
			User user = (User) role;
			// The instanceof test turns a missing key (null) or a non-string value into a failed
			// login instead of an exception.
			Object userCredHashed = user.getCredentials().get(HASH_KEY);
			if (userCredHashed instanceof String && 
					BCrypt.checkpw(password, (String)userCredHashed)) {

				// Passwords match
				_logger.info(_resources.getString("SimpleLoginImpl.loginSuccessful", username ));
				return new AuthorizationImpl(userAdmin.getAuthorization(user));
			}
		}else {
		   // Dummy check to avoid timing attack involving profiling on user enumeration
           getHashCode(password);
		}
		
		// Invalid user or password
		_logger.info(_resources.getString("SimpleLoginImpl.invalidCredentialError"));
		// Unknown user and wrong password end in the same exception, so callers cannot tell them
		// apart.
		throw new Exception("Not Authorized");
	}
	
	/**
	 * Creates a credential if its fits the password rules, sets it on the user and stores it
	 * in the encrypted credential store.
	 * <p>
	 * @param user the user role
	 * @param password the password
	 * @throws IllegalPasswordException if the password does not fit the password policy
	 */
	public void createCredential(User user, String password) throws IllegalPasswordException {
		if (!PasswordPolicy.checkPasswordLegal(user.getName(), password)) {
			
			// Remove user if this is the first pass on creation
			if (user.getCredentials().get(HASH_KEY) == null) {
				userAdmin.removeRole(user.getName());
			}
			throw new IllegalPasswordException(_resources.getString("SimpleLoginImpl.illegalPassword" )+ "\n" + _resources.getString("PasswordPolicy.policyDescription"));
		}
		
		// Hash password and put in credentials
		String hashValue = getHashCode(password);
		// An IOException from the store is logged and not rethrown, so this in-memory credential
		// stays set even when the file was not updated.
		user.getCredentials().put(HASH_KEY, hashValue);
		
		// Update stored creds, create if it doesn't exist
		Properties credProps = null;
		try {
			credProps = loadCreds();
			if (credProps == null){
				credProps = new Properties();
			}
			// Replaces any earlier entry for the same name; the store keeps one hash per user.
			credProps.put(user.getName(), hashValue);
			_logger.info(_resources.getString("SimpleLoginImpl.password_created", user.getName()));
			saveCreds(credProps);
		} catch (IOException e) {
			_logger.error(_resources.getString("SimpleLoginImpl.error_writing"), e);
		}
	}
	
	/**
	 * Creates the default admin user if none exists
	 * @param username
	 * @param defaultPassword
	 * @throws Exception 
	 */
	private void createDefaultUser(String username, String defaultPassword) throws Exception {
		// Check if there's already a user with Administrative permissions
		Group administration = (Group) userAdmin.getRole(ADMINISTRATION_GROUP); 
		// Any existing administrator, whatever its name, stops creation of the default user.
		if (administration != null) {
			Role[] users = administration.getMembers();
			if (users != null && users.length > 0) {
				if (_logger.isDebugEnabled())
					_logger.debug(_resources.getString("SimpleLoginImpl.adminUsersExist"));
				return;
			}	
		}
		
		try{
			// The fresh hash is replaced by a stored one when the store has an entry for this
			// name, so a password changed earlier for the default user survives restarts.
			String password = getHashCode(defaultPassword);
			
			Properties props = loadCreds();
			if(props != null){
				String storedPW = (String) props.get(username);
				if (storedPW != null){
					password = storedPW;
				}
			}else{
				props = new Properties();
			}
			
			// Create a default entry for the username
			User user = (User) userAdmin.createRole(username, Role.USER);
			if (user != null) {			
				// Set credential
				user.getCredentials().put(HASH_KEY,password);
				props.put(username, password);
				saveCreds(props);
				
				// Create admin group
				if (administration == null){
					// A null result means the group already exists, so it is fetched by name
					// instead.
					administration = (Group) userAdmin.createRole(ADMINISTRATION_GROUP, Role.GROUP);
					if (administration == null){
						administration = (Group) userAdmin.getRole(ADMINISTRATION_GROUP); 
					}					
				}		
					
				administration.addMember(user);
				_logger.info(_resources.getString("SimpleLoginImpl.createUserSuccessful", username));		
			}
		}catch(Exception ee){
			_logger.error(_resources.getString("SimpleLoginImpl.createUserError", username), ee);
			// Rethrown so that activate, and with it the component, fails.
			throw ee;
		}

	}

	// Returns null when the file is absent, and callers then start an empty Properties. The file
	// is read as text in the platform default charset, decrypted to chars and parsed as
	// properties.
	private Properties loadCreds() throws IOException {
		char[] decrypted = null;
		final File userCredStoreFile = new File(CRED_STORE_PATH);
		if(!userCredStoreFile.exists()){
			return null;
		}
		try (InputStream credStoreIS = new FileInputStream(userCredStoreFile)) {
			final StringWriter writer = new StringWriter();
			IOUtils.copy(credStoreIS, writer);
			decrypted = securityUtils.decrypt(writer.toString());
		}

		try (ByteArrayInputStream bis = new ByteArrayInputStream(new String(decrypted).getBytes())) {
			Properties props = new Properties();
			props.load(bis);
			return props;
		}

	}
	
	private void saveCreds(Properties credentials) throws IOException {
		byte[] credBytes = null;
		try (ByteArrayOutputStream propsBOS = new ByteArrayOutputStream()) {
			// store also writes a timestamp comment line; only key=value lines matter when
			// loading.
			credentials.store(propsBOS, "");
			credBytes = propsBOS.toByteArray();
		}
				
		final String encryptedProps = securityUtils.encrypt(new String(credBytes).toCharArray());
		
		// Create parent folders if they don't exist
		File credFile = new File(CRED_STORE_PATH);
		// Creates the security folder on first save.
		credFile.getParentFile().mkdirs();
		// Overwrites the whole file with the encrypted text.
		try (FileOutputStream fos = new FileOutputStream(credFile)) {
			fos.write(encryptedProps.getBytes());
		}
	}
	
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtilsService) {
		this.securityUtils = securityUtilsService;
	}
	
	public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
		this.securityUtils = null;
	}
	
	// Gets the bcrypt hash string of the password
	protected String getHashCode(String password){
		
		// Each call draws a new random salt, so the same password gives different strings; compare
		// with BCrypt.checkpw, not string equality.
		return BCrypt.hashpw(password, BCrypt.gensalt(SALT_ROUNDS));
	}

	@Reference
	public void setUserAdmin(UserAdmin userAdmin) {
		this.userAdmin = userAdmin;
	}

	public void unsetUserAdmin(UserAdmin userAdmin) {
		this.userAdmin = null;
	}
	
	@Override
	public Authorization login(String username, String algorithm, Object credential) throws Exception {
		// Credential logins by algorithm are always rejected; only the username and password form
		// is supported.
		throw new Exception("Not Authorized");
	}

	@Override
	public Authorization setAuthorization(Object context, Authorization auth) {
		return null;
	}

	@Override
	public Authorization getAuthorization(Object context) {
		return null;
	}

}
