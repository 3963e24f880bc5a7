package uk.ac.obtero.relate.auth;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

import uk.ac.obtero.relate.core.MeasurementManager;

/**
 * Front end to the authentication plugin. The plugin is not part of this
 * code base, so it is looked up by its class name and driven by reflection:
 * without it, everything here still builds and isAvailable() tells callers to
 * leave secure connections off.
 */
public class SecureCommunication {

	private static Logger logger = Logger.getLogger(SecureCommunication.class);

	/** Class name of the authentication plugin. */
	public static final String PLUGIN_CLASS = "uk.ac.obtero.relate.auth.plugin.AuthenticationPlugin";

	/** The plugin instance. */
	private Object plugin;

	/**
	 * @return true if the authentication plugin can be loaded
	 */
	public static boolean isAvailable() {
		try {
			Class.forName(PLUGIN_CLASS);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Creates the plugin for the device at the given serial port.
	 * 
	 * @param serialPort
	 *            port of the local device
	 * @param mm
	 *            the measurement manager of the local device
	 * @param handler
	 *            receives progress, success and failure
	 * @param autologin
	 *            passed on to the plugin
	 */
	public SecureCommunication(String serialPort, MeasurementManager mm,
			ProgressEventHandler handler, boolean autologin)
			throws InvocationTargetException, InstantiationException,
			IllegalAccessException, NoSuchMethodException {
		Class pluginClass;
		try {
			pluginClass = Class.forName(PLUGIN_CLASS);
		} catch (ClassNotFoundException e) {
			throw new InstantiationException("authentication plugin "
					+ PLUGIN_CLASS + " not found");
		}
		Constructor constructor = pluginClass.getConstructor(new Class[] {
				String.class, MeasurementManager.class,
				ProgressEventHandler.class, Boolean.TYPE });
		plugin = constructor.newInstance(new Object[] { serialPort, mm,
				handler, Boolean.valueOf(autologin) });
	}

	/**
	 * Starts answering authentications started by remote hosts.
	 */
	public void startServer() throws InvocationTargetException,
			IllegalAccessException, NoSuchMethodException {
		Method m = plugin.getClass().getMethod("startServer", new Class[0]);
		m.invoke(plugin, new Object[0]);
	}

	/**
	 * Stops answering remote hosts. Errors are only logged.
	 */
	public void stopServer() {
		try {
			Method m = plugin.getClass().getMethod("stopServer", new Class[0]);
			m.invoke(plugin, new Object[0]);
		} catch (Exception e) {
			logger.error("Could not stop the authentication server: " + e);
		}
	}

	/**
	 * Starts an authentication with a remote device. The outcome is reported
	 * to the handler.
	 * 
	 * @param remoteAddress
	 *            address of the remote host
	 * @param remoteRelateId
	 *            id of the remote device
	 * @param rounds
	 *            number of rounds
	 * @return true if the authentication was started
	 */
	public boolean startAuthenticationWith(String remoteAddress,
			int remoteRelateId, int rounds) {
		try {
			Method m = plugin.getClass().getMethod("startAuthentication",
					new Class[] { String.class, Integer.TYPE, Integer.TYPE });
			Boolean started = (Boolean) m.invoke(plugin, new Object[] {
					remoteAddress, new Integer(remoteRelateId),
					new Integer(rounds) });
			return started.booleanValue();
		} catch (Exception e) {
			logger.error("Could not start the authentication with "
					+ remoteAddress + ": " + e);
			return false;
		}
	}
}
