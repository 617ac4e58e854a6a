/*
 * Serializes traffic to the server through one lazily created instance. Callers set a flag or a
 * pending code under lock and send message 1 to handler, which runs startNextTask only when busy
 * is false. startNextTask takes and clears pending work in priority order: configuration update,
 * queued scan log transactions, activation, then de-activation. It starts at most one post per
 * call by building a PostPayload of named parameters and handing it to a new HttpPosterTask. The
 * flags, pending codes and busy are shared with HttpPosterHandler and are accessed inside
 * synchronized blocks on lock.
 */
package com.calderex.leadscanner;

import android.database.Cursor;
import android.os.Build;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton that queues requests to the server (configuration updates,
 * scan log transactions, activation and de-activation) and posts them
 * one at a time.
 */
public class HttpPoster
{
	/**
	 * Flat table read in strides of three: entry k has its id at 3k, English at 3k+1 and Dutch at
	 * 3k+2. For example, "m3c_ac_invalid" sits at 3 with its texts at 4 and 5. Adding an entry
	 * needs all three strings, or every later triple shifts.
	 */
	public	static	final	String[]	errorMessages = 
	{
		// These are all error messages that can be returned by a server.
		// Each error is stored as: error_id, error_info_in_en, error_info_in_nl.
		"m3c_db_problem", "There was a problem with the database. Please try agin later.", "Er was een probleem met de database. Probeer het later nog een keer.",
		"m3c_ac_invalid", "Activation code is invalid.", "Activatie code is ongeldig.",
		"m3c_not_active", "The server is not yet active for this event.", "De server is nog niet actief voor dit event.",
		"m3c_not_active_before", "The server for this event is not active before $1$.", "De server voor dit event is niet actief voor $1$.",
		"m3c_not_active_after", "The server for this event is not active after $1$.", "De server voor dit event is niet actief na $1$.",
		"m3c_invalid_command", "The application sent an invalid comand to ther server!", "De applicatie stuurde een ongeldig commando naar de server!",
		"m3c_comm_locked", "This application is locked. Please contact Contoso.", "Deze applicatie is geblokkeerd. Neem alstublieft contact op met Contoso.",
		"m3c_comm_failed", "There was a (temporary) communication failure.", "Er was een (tijdelijke) fout in de communicatie.",
		"m3c_comm_failed_call", "There was a communication failure. Please contact Contoso.", "Er was een fout in de communicatie. Neem alstublieft contact op met Contoso.",
		"m3c_activation_failed", "The activation failed. Please contact Contoso.", "De activatie is mislukt. Neem alstublieft contact op met Contoso.",
		"m3c_deactivation_failed", "The deactivation failed.", "De de-activatie is mislukt.",
		"m3c_activation_used", "This activation code is already used. Use another code.", "Deze activatie code is al gebruikt. Gebruik een andere code.",
		"m3c_reconfig_failed", "Reconfiguration failed. Please contact Contoso.", "Herconfiguratie is mislukt. Neem alstublieft contact op met Contoso.",
		"m3c_visitor_qr_invalid", "The scanned visitor QR code is invalid.", "De gescande bezoeker QR code is ongeldig.",
		"m3c_ac_other_event",		"Activation code must be for another event than\n'$1$!'", "Activatie code moet voor een ander event dan\n'$1$' zijn!",
		"m3c_ac_invalid_char",		"Activation code contains invalid characters!", "Activatie code bevat ongeldige letters!",
		"m3c_ac_invalid_long",		"Activation code too long!", "Activatie code te lang!",
		"m3c_ac_invalid_short",		"Activation code too short!", "Activatie code te kort!",
		"m3c_upgrade_version",		"Upgrade this application to at least version $1$. This is version $2$.",	"Update deze applicatie naar minstens versie $1$. Dit is versie $2$."
	}
	;
	
	private	static	HttpPoster	instance			= null;
	/**
	 * batchSize is the row limit startNextTask passes to getTransactionRecordCursor; it starts
	 * equal to normalBatchSize.
	 */
	static	int					errorBatchSize			= 5;
	static	int					normalBatchSize			= 40;
	static	int					batchSize			= 40;

	BaseApplication			application			= null;
	ReaderConfig			settings			= null;
	ScanStore				store				= null;
	CommPassTracker			transactionQueue	= null;

	/**
	 * True while a request is in flight. The handler sets it, and it is cleared only when
	 * startNextTask finds nothing left to send.
	 */
	boolean					busy				= false;
	/**
	 * Repeated requests collapse into one flag, which startNextTask reads and clears under lock.
	 */
	boolean					configUpdateRequested
	,						transactionsQueued	= false
	;
	/**
	 * Set with transactionsQueued; when the store returns no cursor, it lets a post go out with
	 * forced=2.
	 */
	private	boolean			forceSend			= false;
	/**
	 * A newer requestActivation call overwrites a code not yet taken; startNextTask nulls it when
	 * it picks it up.
	 */
	String					pendingActivationCode
													= null;
	private	String			pendingDeactivationCode
													= null;

	final	Object			lock				= new Object	()	;
																
	/**
	 * The no-argument Handler constructor binds messages to the Looper of the thread that first
	 * builds the instance.
	 */
	Handler					handler				= new HttpPosterHandler	(this)	;
	
	public static HttpPoster getInstance()
	{
		if (instance == null)
			instance = new HttpPoster();
		
		return (instance);
	}
	
	/**
	 * Depends on BaseApplication.getInstance() returning the application, whose config, store and
	 * ticker are cached here.
	 */
	private HttpPoster()
	{
		this.application			= BaseApplication	.getInstance		()	;
		this.settings				= application		.getConfig			()	;
		this.store					= application		.getLeadsDatabase	()	;
		this.transactionQueue		= application		.getTicker			()	;
	}

	/**
	 * The flag is set before the message is sent. If a post is already in flight, message 1 does
	 * nothing and the flag waits for a later message to find it.
	 */
	void requestConfigUpdate()
	{
		synchronized (this.lock)
		{
			configUpdateRequested = true;
		}
		this.handler.sendEmptyMessage(1);
	}

	// Starts the next pending request: configuration update, scan log
	// transactions, activation or de-activation, in that order.
	final void startNextTask()
	{
		Utils.logInfo	("HttpPoster", "Enter startNextTask()");

		String mid, session, device;
		// Check if the configuration needs to be updated.
		boolean doReconfigureServer;
		// Reading and clearing in one locked step means a request made during this post sets the
		// flag again for the next round.
		synchronized(this.lock)
		{
			doReconfigureServer = configUpdateRequested;
			configUpdateRequested = false;
		}

		// Now there is still data, check which type of data it is
		if (doReconfigureServer)
		{
			// This is a re-configuration request from the server.
			this.transactionQueue	.setStatusStarted				()	;
			this.application		.setSlot
			(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_4, NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME, false, "Updating configuration...", 5);
			mid		= this		.settings	.getCodeValue			()	;
			session	= String	.valueOf		(this.settings	.getSessionSetting	())	;
			device	= this		.settings	.computeDeviceHash		()	;
							
			// getGroupContents must hold at least eight entries. Indexes 0 to 7 are joined with
			// commas and a null slot adds nothing, so eight nulls give seven commas.
			String[]				group = this.settings		.getGroupContents		()					;
			StringBuilder			sb					= new StringBuilder			()					;
			for (int ix = 0; ix <= 7; ++ix)
			{
				if (ix > 0) { sb.append(","); }
				if (group[ix] != null)
					sb.append(group[ix]);
			}

			PostPayload pp = new PostPayload		()												;
			// The SDK level follows "AND", then a fixed suffix; for example, SDK 30 gives
			// "AND30,2,0,3,116".
			pp.addParam				("version"	, "AND" + Build.VERSION.SDK_INT + ",2,0,3,116")												;
			pp.addParam				("mid"		, mid)																		;
			pp.addParam				("comm_id"	, session + "," + device)													;
			pp.addParam				("reconfigure", "1")																		;
			pp.addParam				("check"	, sb.toString())																	;
			new HttpPosterTask		(this)			.execute(pp)								;
			Utils.logInfo("HttpPoster", "Exit startNextTask()");
		}
		else
		{
			// This is a scan log transaction update to the server.
			boolean	queued, force;
			synchronized(lock)
			{
				queued = this.transactionsQueued;
				force = this.forceSend;
				
				Utils.logInfo("HttpPoster", "mSyncLock(): mQueueSendTransactions=" + transactionsQueued
						+ ", force = " + force);
				
				// Cleared even when nothing is sent. forceSend is not reset here and keeps the
				// last value given to queueTransactions.
				transactionsQueued = false;
			}
			if (queued)
			{
				// Send scan log transactions.
				Utils.logInfo	("HttpPoster", "doSendTransactionsNext!");

				this.transactionQueue	.setStatusStarted				()	;
				mid		= this		.settings	.getCodeValue			()	;
				session	= String	.valueOf		(this.settings	.getSessionSetting	())	;
				device	= this		.settings	.computeDeviceHash		()	;
				
				StringBuilder			sb					= new StringBuilder			()					;
				// check is the config checksum and group entry 7 joined by one comma. A null,
				// empty or literal "null" part is left blank, so with both missing the value is
				// just ",".
				String					checkPart					= this.settings.getConfigChecksum	()	;

				if (checkPart != null && !checkPart.isEmpty() && !"null".equals(checkPart))
					sb.append(checkPart);
				
				sb.					append					(",")				;
				checkPart				= this.settings.getGroupContent		(7)	;
				if (checkPart != null && !checkPart.isEmpty() && !"null".equals(checkPart))
					sb.append(checkPart);
				
				PostPayload pp = new PostPayload		()												;
				pp.addParam				("version"	, "AND" + Build.VERSION.SDK_INT + ",2,0,3,116")												;
				pp.addParam				("mid"		, mid)																		;
				pp.addParam				("comm_id"	, session + "," + device)													;
				pp.addParam				("check"	, sb.toString())																	;
				{
					// Only a null cursor reaches the forced or idle branches. A non-null cursor
					// with no rows still posts the payload, just without tr entries.
					Cursor log = this.store.getTransactionRecordCursor(batchSize);
					if (log != null)
					{
						while (log.moveToNext())
						{
							String	log_id			= log.getString	(0)
							,		visitor_id		= log.getString	(1)
							;
							int		field_id		= log.getInt	(2)
							;
							String	field_value		= log.getString	(3)
							;
							// Newlines become U+21B2 and pipes become slashes, so "a|b\nc" is sent
							// as "a/b↲c"; commas are left as they are.
							if(field_value != null && !field_value.isEmpty()) {
								field_value = field_value.replaceAll("\n","\u21b2");
								field_value = field_value.replaceAll("\\|", "/");
							}
							String	logged_at		= log.getString	(4)
							;
							long	communicated	= log.getLong	(5)
							;
							Utils.logInfo("HttpPoster", String.format	("Scan_id %2s, %-10s, %-2d, %-10s"
									, log_id, visitor_id, field_id, field_value))
							;

							// For example, id 17, visitor V1, field 3, logged 42 and value x give
							// the parameter tr[17] = "V1,3,42,x".
							String record = visitor_id + ","
									+ field_id						+ ","
									+ logged_at						+ ","
									+ field_value					;
							// Communicated field 99 entries get a trailing marker.
							if (field_id == 99 && communicated == 1L)
								record = record + "*";
														
							pp.addParam		("tr["+log_id+"]"				, record);
						}
						log.close();
						
						// The cursor is already closed, so every row must have been copied into
						// the payload inside the loop.
						new HttpPosterTask(this).execute(pp);
					}
					else if (force)
					{
						// Forcing a transfer without new logs.
						pp.addParam("forced", "2");
						new HttpPosterTask(this).execute(pp);
					}
					else
					{
						Utils.logWarning("HttpPoster", "No transactions to post...");

						// No post starts here. markIdle resets the ticker, and message 2 lets the
						// handler either start other pending work or clear busy.
						this.transactionQueue.markIdle();
						this.handler.sendEmptyMessage(2);
					}
				}

				Utils.logInfo("HttpPoster", "Exit startNextTask()");
			}
			else
			{
				// Check for a pending activation request.
				String activationCode;
				boolean doActivation;
				// The code is taken and cleared under lock, so each queued activation is attempted
				// at most once, even if its format check fails.
				synchronized (lock)
				{
					if (pendingActivationCode != null)
					{
						activationCode			= pendingActivationCode;
						pendingActivationCode 	= null;
						doActivation			= true;
					}
					else
					{
						activationCode			= null;
						doActivation			= false;
					}
				}
				if (doActivation && activationCode != null && !activationCode.isEmpty())
				{
					this.transactionQueue.setStatusStarted	()	;
					
					this.application	.setSlot		
					(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_4, NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME, false, "Sending activation request..."	,
							5
					);
					
                    // Group 1 (two or three characters) becomes mid and group 2 (exactly ten) the
                    // activation part. With all characters valid, a 13-character code splits 3 +
                    // 10 and a 12-character one 2 + 10; find() also accepts a match inside a
                    // longer string.
                    Pattern checkRegex = Pattern.compile("([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2,3})([0123456789ABCDEFGHJKLMNPRSTVUWXYZ]{10})");
					Matcher regexMatcher = checkRegex.matcher(activationCode);
					
					if (regexMatcher.find())
					{
						mid = regexMatcher.group(1);
						String act = regexMatcher.group(2);
						
						PostPayload pp = new PostPayload		()											;
						pp.addParam				("version"	, "AND" + Build.VERSION.SDK_INT + ",2,0,3,116")				;
						pp.addParam				("mid"		, mid)												;
						pp.addParam				("hwi"		, UIUtil.getProbeReport())							;
						pp.addParam				("hws"		, "AND" + Build.VERSION.SDK_INT + UIUtil.deviceSignature)		;
						pp.addParam				("hwd"		, UIUtil.getDisplaySignature())					;
						// activate pairs the ten-character part with the Android id; hwi, hws and
						// hwd carry UIUtil's hardware and display reports.
						pp.addParam				("activate"	, act + "," + this.application.getAndroidId())		;
						pp.addParam				("locale"	, this.application.getLanguage() + "," + this.application.getCountry());

						new HttpPosterTask		(this)		.execute(pp)										;
						Utils.logInfo("HttpPoster", "Exit startNextTask()");
						return;
					}
				}
				
				// Reached when no activation was pending or its code did not match the pattern.
				Utils.logInfo("HttpPoster", "Exit startNextTask() with nothing to do!");
				
				// All done...
				synchronized (lock)
				{
					this.busy = false;
				}
				
				// Check for a pending de-activation request.
				boolean doDeActivation;
				String deactivationCode;
				// De-activation uses the same take-and-clear step and pattern, but its payload
				// carries only mid and clear_activation.
				synchronized (lock)
				{
					if (pendingDeactivationCode != null)
					{
						doDeActivation				= true;
						deactivationCode			= pendingDeactivationCode;
						pendingDeactivationCode 	= null;
					}
					else
					{
						doDeActivation 				= false	;
						deactivationCode			= null	;
					}
				}
				if (doDeActivation && deactivationCode != null && !deactivationCode.isEmpty())
				{
					this.transactionQueue	.setStatusStarted				()	;
					this.application		.setSlot
					(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_4, NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME, false, "Sending de-activation request..."
							, 5
							);

                    Pattern checkRegex = Pattern.compile("([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2,3})([0123456789ABCDEFGHJKLMNPRSTVUWXYZ]{10})");
					Matcher regexMatcher = checkRegex.matcher(deactivationCode);					
					if (regexMatcher.find())
					{
						mid = regexMatcher.group(1);
						String act = regexMatcher.group(2);

						PostPayload pp = new PostPayload		()												;
						pp.addParam				("mid"		, mid)													;
						pp.addParam				("clear_activation"	, act + "," + this.application.getAndroidId())			;
						new HttpPosterTask		(this)		.execute(pp)												;

						Utils.logInfo("HttpPoster", "Exit startNextTask()");
						return;
					}
				}
				
				Utils.logInfo("HttpPoster", "Exit startNextTask() with nothing to do!");
				
				// All done...
				synchronized (lock)
				{
					this.busy = false;
				}
			}
		}
	}
	
	/**
	 * A valid code is refused with the m3c_ac_other_event dialog, naming the current show, when it
	 * starts with the current event's code value; otherwise it is queued.
	 */
	void requestActivation(String activationCode)
	{
		Pattern checkRegex = Pattern.compile("([123456789ABCDEFGHJKLMNPRSTUVWXYZ]{2,3})([0123456789ABCDEFGHJKLMNPRSTVUWXYZ]{10})");
		Matcher regexMatcher = checkRegex.matcher(activationCode);
		if (regexMatcher.find())
		{
			String	currentMid	= settings.getCodeValue();
			// The empty-string test is needed because every string starts with "", which would
			// refuse every code when no event is set.
			if	( !"".equals(currentMid)
					&&	activationCode.startsWith(currentMid)
				)
			{
				// This code is for the current event.
					String	title	= settings	.getLocalized		("UI_error_dialog_title"	)	;
					
					String	message	= settings	.formatTranslation	("m3c_ac_other_event", new String[] {settings.getShowNameRaw()});
					application		.postErrorDialog("m3c_ac_other_event", title, message);	
			}
			else
			{
				// Queue activation and start a task.
				synchronized(lock)
				{
					// Only the latest code is kept; a second call before startNextTask runs
					// replaces the first.
					pendingActivationCode = activationCode;
				}
				handler.sendEmptyMessage(1);
			}
		}
		else
		{
			// The activation code has an invalid format.
				String	title	= settings	.getLocalized		("UI_error_dialog_title"			)	;
						settings	.getLocalized		("UI_error_dialog_unknown"		)	;
				String	message	= settings	.getLocalized		("m3c_ac_invalid_char")	// Activation code contains invalid characters!"
				;
				// An unmatched code only shows a dialog; nothing is queued and no message is sent.
				application		.postErrorDialog("m3c_ac_invalid", title, message);	
		}
	}

	/**
	 * Calls made before the handler runs collapse into one post, and the last call's force value
	 * wins.
	 */
	void queueTransactions(boolean force)
	{
		synchronized(lock)
		{
			transactionsQueued = true;
			forceSend = force;
		}
		handler.sendEmptyMessage(1);
	}
	
    public HttpPoster denyClone() throws CloneNotSupportedException
    {
      throw new CloneNotSupportedException();
    }

    /**
     * Always throws through denyClone, so no second poster can be made by cloning.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	/* Call the above funciton, which will throw
         * the CloneNotSupportedException
         */
        return (this.denyClone());
    }
}
