/*
 * Runs one Midas command on its own thread and tracks its lifecycle in an integer state: 0 before
 * open, 2 once the command is launched, 3 while closing and 4 when finished. start() spawns a
 * MidasThread whose run() calls open(), then polls process() until the command reaches state 4,
 * and finally closeCommand() finishes it and cleans the registry. The constructor rewrites the
 * command text, and createBean waits for the thread to leave state 0. Messages are forwarded to
 * the running command.
 */
package nxm.sys.libg;

import nxm.sys.inc.Commandable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Args;
import nxm.sys.lib.Command;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasThread;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class MidasBean implements MessageHandler, Runnable, Commandable {
	private static final double SLEEP_INTERVAL = 0.1;

	private Midas midas;
	private Command cmd;

	private int state;
	private Thread thread;
	private MidasDisplay panel;
	private String id;
	private String command;

	private double cmdOpenTimeout;
	private double cmdCloseTimeout;

	/**
	 * @param midas
	 * @param command
	 * @param panel
	 * @param id
	 */
	public MidasBean(Midas midas, String command, MidasDisplay panel, String id) {
		this.midas = midas;
		this.command = command;
		this.state = 0;
		this.panel = panel;
		// The /ID inserted below carries this uppercased form, while the check against an existing
		// /ID ignores case.
		this.id = (id != null) ? id.toUpperCase() : null;
		Args args = Args.parseCommand(midas, command);
		// n is the length of the command name, so switches are spliced in directly after it.
		int n = args.getName().length();

		if (panel != null && id == null) {
			midas.warning("MidasBean: Creating a graphical MidasBean but given a null ID.");
		} else if (id != null) {
			if (!args.isPresent("/ID")) {
				this.command = this.command.substring(0, n) + "/ID="
						+ this.id + this.command.substring(n);
			} else if (!args.getS("/ID").equalsIgnoreCase(id)) {
				midas.warning("MidasBean: ID of command '" + command + "' does not "
						+ "match '" + id + "'.");
			}

		}

		// Both insertions use the same offset n, so /BG lands before /ID: "plot file" with id "x"
		// becomes "plot/BG/ID=X file". The isPresent checks read the caller's original text.
		if (!args.isPresent("/BG")) {
			this.command = this.command.substring(0, n) + "/BG"
					+ this.command.substring(n);
		}

		// A negative open timeout makes createBean wait without limit; the close timeout defaults
		// to one second.
		this.cmdOpenTimeout = args.getD("/CMDOPENTIMEOUT", -1.0); 
		this.cmdCloseTimeout = args.getD("/CMDCLOSETIMEOUT", 1.0); 
	}

	public static MidasBean createBean(Midas midas, String command) {
		return createBean(midas, command, null, null);
	}

	/**
	 * Creates and starts a bean, waiting until it leaves its initial state
	 * or the open timeout expires.
	 *
	 * @param midas
	 * @param command
	 * @param panel
	 * @param id
	 */
	public static MidasBean createBean(Midas midas, String command, MidasDisplay panel, String id) {
		MidasBean bean = new MidasBean(midas, command, panel, id);
		bean.start();
		
		// The timeout is turned into a count of 0.1 s sleeps, so 2.5 gives 25 polls.
		int t = Integer.MAX_VALUE;
		if(bean.cmdOpenTimeout >= 0) 
			t = (int) (bean.cmdOpenTimeout / SLEEP_INTERVAL);
		
		 // run() sets state 2 right after open() launches the command, which ends this wait.
		 while(bean.getState() == 0 && t-- > 0) {
		 	Time.sleep(SLEEP_INTERVAL);
		 }
		
		return bean;
	}

	public synchronized MidasDisplay getPanel() {
		return panel;
	}

	public synchronized final int getState() {
		return state;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nxm.sys.inc.Commandable#open()
	 */
	@SuppressWarnings("unchecked")
	public int open() {
		// The panel is stored under this bean's id in the shared "WIN" table, which is created on
		// first use.
		Table window = (Table) midas.registry.get("WIN");
		if (window == null) {
			window = new Table();
			midas.registry.put("WIN", window);
		}
		window.put(id, panel);
		
		cmd = Shell.runCommand(midas, command);
		// The thread name gets the command name appended, for example "MidasBean-X-PLOT".
		if(cmd != null && thread != null) {
			// assign command name
			String n = thread.getName(); 
			thread.setName(n + "-" + cmd.getName());
		} 

		state = 2;
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nxm.sys.inc.Commandable#process()
	 */
	public int process() {
		// -1 makes run() sleep and poll again; 9 ends the loop once the command is done or was
		// never created.
		if (cmd != null && cmd.state != 4)
			return -1;
		else {
			return 9;
		}
	}

	synchronized void closeCommand() {
		if (cmd != null && cmd.MQ != null) {
			// tell command to finish
			cmd.setState("FINISH");

			// wait for it
			int t = Integer.MAX_VALUE;
			// The default of 1.0 allows up to 10 polls before the command is closed directly.
			if (cmdCloseTimeout >= 0)
				t = (int) (cmdCloseTimeout / SLEEP_INTERVAL);

			int i = 0;
			while (i < t && cmd.state != 4) {
				Time.sleep(SLEEP_INTERVAL);
				i++;
			}
			if (cmd.state != 4) {
				midas.warning("Command still not DONE, so closing directly: "
						+ cmd);
				cmd.close();
			}

			// ensure it's deleted from the registry
			if (midas.registry.get(cmd.id) != null) {
				midas.warning("Command is still in registry, removing: "
						+ cmd.id);
				midas.registry.remove(cmd.id);
			}
			
			Object o = midas.registry.get("WIN." + id);
			// The entry is removed only when it still holds this bean's panel, so another object
			// under the same key stays.
			if(o != null && o == panel) {
				midas.registry.remove("WIN." + id);
			}
		}
		// This is cleared in every case, so afterwards processMessage returns 0.
		cmd = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nxm.sys.inc.Commandable#close()
	 */
	public int close() {
		closeCommand();
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		int retCode;

		/* begin loop */
		retCode = open();
		state = 2;
		while (retCode != 9) {
			if (retCode == -1) {
				Time.sleep(0.1);
			}
			retCode = process();
		}

		/* end loop */
		state = 3;
		// State 3 covers the cleanup, and 4 is set only after close returns.
		close();
		state = 4;
	}

	public final MidasBean start() {
		// A given id makes the thread name predictable; otherwise a running thread number is used.
		String name = "MidasBean-" + (id == null ? MidasThread.nextThreadNum() : id); 
		thread = new MidasThread(midas, this, name);

		thread.start();
		return this;
	}

	/**
	 * @return the cmd
	 */
	public synchronized final Command getCommand() {
		return cmd;
	}

	public synchronized MessageHandler getMessageHandler() {
		return getCommand();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nxm.sys.inc.MessageHandler#processMessage(nxm.sys.lib.Message)
	 */
	public int processMessage(Message msg) {
		if (getMessageHandler() != null)
			return getMessageHandler().processMessage(msg);
		else
			return 0;
	}

	public String getId() {
		return id;
	}

	public String toString() {
		return "MidasBean: " + cmd + " ID=" + id;
	}

}
