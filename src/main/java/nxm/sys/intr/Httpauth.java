package nxm.sys.intr;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

import nxm.sys.lib.Intrinsic;
import nxm.sys.libg.MJPopup;
import nxm.sys.net.HttpAuthenticator;

/** The HTTPAUTH command */
public class Httpauth extends Intrinsic {

	/** implements the HTTPAUTH command functionality */
	@Override
	public int open() {
		// Status is printed when verbose is on, when STATUS is given, or when /STATUS asks for it.
		boolean printstatus = verbose;
		// get the local service authenticator
		HttpAuthenticator auth = HttpAuthenticator.getInstance();
		String function = MA.getS("FUNC");
		String serviceurl = MA.getCS("URL");
		String username = MA.getCS("USERNAME");
		String password = MA.getCS("PASSWORD");
		// When /GUI is present but false, the callback is set to null, which turns the login popup
		// off.
		if (MA.isPresent("/GUI")) {
			LoginPromptGUI gui = null;
			// set GUI prompt
			if (MA.getState("/GUI", false)) {
				gui = LoginPromptGUI.INSTANCE;
				// default user name - i.e. current platform user
				gui.defaultUsername = MA.getCS("/DEFAULTUSER", MR.getS("ENV.USER"));
				gui.setTitle(MA.getCS("/TITLE", null));
				// Note that this will enable authentication services
				auth.enable(true);
			}
			auth.setCallback(gui);
		}

		// ADD, REM and CLEAR match by prefix, while ENABLE, DISABLE and STATUS must match exactly;
		// an empty function does nothing.
		if (function.startsWith("ADD")) {
			if (username == null || (username.length() == 0)) {
				M.error("HTTPAUTH: ADD entry requires USERNAME to be set");
			}
			if (password == null || (password.length() == 0)) {
				M.error("HTTPAUTH: ADD entry requires PASSWORD to be set");
			}
			auth.put(serviceurl, username, password);
		} else if (function.startsWith("REM")) {
			auth.remove(serviceurl);
		} else if (function.startsWith("CLEAR")) {
			auth.clear();
		} else if (function.equals("ENABLE")) {
			auth.enable(true);
		} else if (function.equals("DISABLE")) {
			auth.enable(false);
		} else if (function.equals("STATUS")) {
			printstatus = true;
		} else if (function.length() > 0) {
			M.error("HTTPAUTH: Unknown function [" + function + "] specified!");
		}

		// /ENABLE is applied after the function, so it wins over ENABLE or DISABLE given as the
		// function.
		if (MA.isPresent("/ENABLE")) {
			auth.enable(MA.getState("/ENABLE", false));
		}

		if (MA.getState("/STATUS", printstatus)) {
			M.info("HTTPAUTH: status of " + auth);
		}

		return 9;
	}

	/** utility class for callback to work with GUI */
	static class LoginPromptGUI
			implements HttpAuthenticator.CallbackIF {
		/** the only instance */
		public static final LoginPromptGUI INSTANCE =
			new LoginPromptGUI();

		/** use INSTANCE */
		private LoginPromptGUI() {
		}

		/** default popup username */
		String defaultUsername = null;


		/** default authentication dialog title */
		static final String DEF_TITLE = "Authorization Required";
		/** current authentication dialog title */
		private String title = DEF_TITLE;

		/** updates the dialog title */
		void setTitle(String newtitle) {
			// A null or empty title falls back to DEF_TITLE.
			title = (newtitle == null) || newtitle.length() == 0 ?
				DEF_TITLE : newtitle;
		}

		/** handles authentication by prompting the user in a login popup */
		@Override
		public PasswordAuthentication authenticate(String host, InetAddress addr,
			int port, String protocol, String prompt, String scheme,
			URL url, Authenticator.RequestorType reqtyp) {
			// the prompt shows the realm and url
			String msg = "<html><b>Realm:</b> " + prompt +
					"<br><b>Url:</b> " + url +
					"<br></html>";
			nxm.sys.lib.Table d = MJPopup.showLogin(null, title, 3, msg, defaultUsername);

			if (d != null) {
				String user = d.getS("USER");
				String pass = d.getS("PASS");
				// Credentials are returned only when both user and password are non-empty;
				// otherwise null, which counts as no credentials given.
				if (user.length() > 0 && pass.length() > 0) {
					return new PasswordAuthentication(user, pass.toCharArray());
				}
			}
			return null;
		}

		/** debugging */
		@Override
		public String toString() {
			return "LoginPromptGUI(" + defaultUsername + ")";
		}
	}
}
