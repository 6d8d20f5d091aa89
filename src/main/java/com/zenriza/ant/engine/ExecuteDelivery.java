/*
 * Ant task that connects to a remote engine and, according to the mode attribute, uploads a
 * delivery file, rebuilds the SOAP (WSDL) service, initialises a session from the file, or
 * executes a session. Credentials, server and port from the setters go into
 * EngineFactory.getEngine, and every later call goes through the resulting IEngineClient. The Init
 * branch and the Execute branch share the session id through the project property named by
 * propertyName. Because of that, mode Execute on its own needs that property to hold an id
 * already, for example from an earlier Init run.
 */
package com.zenriza.ant.engine;

import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.LocalSession;
import com.semarchy.xdi.engine.common.EngineFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ExecuteDelivery extends Task {

	private String server;
	private String port;
	private String deliveryPath;
	private String propertyName;
	private String mode;
	private String guestHost;
	private String user;
	private String password;

	public ExecuteDelivery() {
	}

	@Override
	public void execute() throws BuildException {
		IEngineClient engineClient = null;
		InputStream is = null;
		try {
			log("Connection...");
			log("Server: " + server);
			log("Port: " + port);
			log("Port: " + port);
			// A user or password of "." or "" counts as absent, so a build file can pass a
			// placeholder when no credentials are wanted.
			if (user != null && (user.equals(".") || user.isEmpty())) {
				user = null;
			}
			if (password != null && (password.equals(".") || password.isEmpty())) {
				password = null;
			}
			if (user != null) {
				log("User: " + user);
			}
			// A password is sent only together with a user; with no user the map stays empty.
			Map<String, String> authentInfos = new HashMap<String, String>();
			if (user != null) {
				authentInfos.put("user", user);
				if (password != null) {
					authentInfos.put("password", password);
				}
			}
			// A port that is not a number throws NumberFormatException here, which the catch at
			// the end turns into a BuildException.
			LocalSession engineSession = EngineFactory.getEngine(server, new Integer(port), authentInfos);
			engineClient = engineSession.getRemoteObject();

			log(Messages.ExecuteDelivery_0);
			
			// Set when the server runs the session during init, so the separate execute step below
			// is skipped.
			boolean executeCalled = false;
			
			// si publishDelivery ou wsdl, on deploie la livraison
			if (mode.equals("PublishDelivery") || mode.equals("Wsdl")) {
				Map<String, Object> props = new HashMap<String, Object>();
				File deliveryFile = new File(deliveryPath);
				props.put("name", deliveryFile.getName());

				if (mode.equals("Wsdl")) {
					props.put("toDir", "wsdl");
				}
				// A relative delivery path is resolved against the project's base directory, not
				// the process working directory.
				if (deliveryFile.isAbsolute())
					is = new FileInputStream(deliveryPath);
				else
					is = new FileInputStream(getProject().getBaseDir().getAbsolutePath() + "/" + deliveryPath);
				is = new BufferedInputStream(is);

				engineClient.putDelivery(is, props);
			}

			// si wsdl on build
			if (mode.equals("Wsdl")) {
				Map<String, Object> propsWsdl = new HashMap<String, Object>();
				propsWsdl.put("action", "build");
				engineClient.soapServerAction(propsWsdl);
			}
			// si init et initAndExecute
			else if (mode.equals("Init") || mode.equals("InitAndExecute")) {
				log("Delivery: " + deliveryPath);

				File deliveryFile = new File(deliveryPath);

				log("Execution...");
				log("File: " + deliveryPath);

				String sess = null;
				if (deliveryFile.isAbsolute())
					is = new FileInputStream(deliveryPath);
				else
					is = new FileInputStream(getProject().getBaseDir().getAbsolutePath() + "/" + deliveryPath);
				is = new BufferedInputStream(is);
				
				String apiVersion = engineClient.getApiVersion();
				
				Map<String, Object> initParams = new HashMap<String, Object>();
				InetAddress localaddr = InetAddress.getLocalHost();
				// When no guestHost attribute was given, this machine's host name is used instead.
				String guestHost = this.guestHost != null ? this.guestHost : localaddr.getHostName();

				initParams.put("guestHost", guestHost);
				initParams.put("launchMode", "DESIGNER");
				initParams.put("fileName", deliveryFile.getName());

				if (guestHost != null && !guestHost.isEmpty()) {
					//Appel du run si version serveur superieure a s20.2.0
					if (mode.equals("InitAndExecute") && apiVersion.compareTo("s20.2.0") >= 0) {
						initParams.put("executeAfterInit", "true");
						executeCalled = true;						
					}
					
					// If guestHost is empty, no session is created and sess stays null, so the
					// check below fails the build.
					sess = engineClient.initSessionWithStream(is, initParams);
				}

				// The property is written before the check, so even a failed value such as "-1" is
				// stored for later tasks to see.
				getProject().setProperty(propertyName, sess);

				if (sess == null || sess.equals("") || sess.equals("-1")) {
					log(Messages.ExecuteDelivery_1);
					throw new BuildException(Messages.ExecuteDelivery_1);
				} else
					log(String.format(Messages.ExecuteDelivery_2, sess));
			}

			// Execution
			if (!executeCalled && (mode.equals("Execute") || mode.equals("InitAndExecute"))) {
				// The id comes from the project property rather than a local variable, so Execute
				// works after an Init run in this task or in an earlier one.
				String id = getProject().getProperty(propertyName);
				
				// "-1" is the id the init step treats as a failed session; no id means none was prepared.
				if (id == null || id.equals("-1"))
				{
					log("Impossible to start session, session is not prepared ");
					throw new BuildException(Messages.ExecuteDelivery_7);

				}				
				engineClient.executeSession(id);				
				log(String.format(Messages.ExecuteDelivery_3, id));
			}

		} catch (Throwable e) {
			// Every failure, including the BuildExceptions thrown above, comes out wrapped in a
			// new BuildException.
			throw new BuildException(e);
		} finally {
			// is holds the outermost BufferedInputStream, so closing it also closes the
			// FileInputStream; errors on close are ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ne rien faire
				}
			}
		}

	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * Ant maps the build-file attribute "file" to this setter, and the value is stored as
	 * deliveryPath.
	 */
	public void setFile(String deliveryPath) {
		this.deliveryPath = deliveryPath;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setGuestHost(String guestHost) {
		this.guestHost = guestHost;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
}
