package com.calderex.leadscanner;

import android.os.Handler;

public class CommPassTracker {
	
	private static final String logTag = CommPassTracker.class.getSimpleName();
	private CommPassState lastCommPass;
	private long lastCommPassTime = 0;		// all times are in MSECs
	private long lastSuccessfulTime = 0;
	private long lastFailedTime = 0;
	private CommPassState prevCommPass = CommPassState.LAST_COMM_PASS_INIT;	/* state and time before setStatusStarted, restored by markIdle */
	private long prevCommPassTime = 0;
	private long totalRecords;
	private long communicatedRecords;
	private long uniqueScans;
	private BaseApplication app;
	private ReaderConfig configManager;
	private Handler handler;
	private long graceFactor;					/* added twice to the timeout when checking for an overdue pass */
	private long timeoutMillis;					/* time since the last successful pass after which a failure counts as long */
	
	
	/** Class Constructor **/
	CommPassTracker() {
		init();
	}
	
	
	/** Class methods **/
	public void init() {
		app = BaseApplication.getInstance();
		configManager = app.getConfig(); 
		handler = app.getMessageHandler();
		lastCommPass = CommPassState.LAST_COMM_PASS_INIT;
		ScanStore db = app.getLeadsDatabase();
		totalRecords = db.countLogs();
		communicatedRecords = db.countCommunicatedLogs();
		uniqueScans = db.countScans();
		graceFactor = 2;
		timeoutMillis = (5 * 60 * 1000);
	}
	
	
	public void setCommunicatedRecords(long records) {
		Utils.logInfo(logTag, "updateCommunicatedRecords(" + records + ")");
		communicatedRecords = records;
		// Message 80 is posted after the field is updated, so the handler sees the new value.
		handler.sendEmptyMessage(80);
	}
	
	public void setTotalRecords(long records) {
		Utils.logInfo(logTag, "updateTotalRecords(" + records + ")");
		totalRecords = records;
		handler.sendEmptyMessage(80);
	}
	
	public void setUniqueScans(long scans) {
		uniqueScans = scans;
	}
	
	public void setStatusStarted() {
		Utils.logInfo(logTag, "setCommStatusStarted()");
		prevCommPass = lastCommPass;
		prevCommPassTime = lastCommPassTime;
		lastCommPass = CommPassState.LAST_COMM_PASS_STARTED;
		lastCommPassTime = app.getCurrentTimeMillis();
		handler.sendEmptyMessage(80);
	}
	
	/** Ends a started pass that sent nothing: the state before setStatusStarted comes back, no pass is counted. */
	public void markIdle() {
		Utils.logInfo(logTag, "markIdle()");
		lastCommPass = prevCommPass;
		lastCommPassTime = prevCommPassTime;
		handler.sendEmptyMessage(80);
	}
	
	public void setStatusFailed() {
		long now = app.getCurrentTimeMillis();
		lastCommPassTime = now;
		lastFailedTime = now;
		lastCommPass = CommPassState.LAST_COMM_PASS_FAILED;
		
		// With no successful pass yet, lastSuccessfulTime is 0, so the elapsed value is the whole
		// clock reading and the failure is marked long. Otherwise 300000 ms since the last success
		// makes it long.
		if (now - lastSuccessfulTime >= timeoutMillis)
			lastCommPass = CommPassState.LAST_COMM_PASS_FAILED_LONG;
		
		// Logged after the long check so the name shows the final state.
		Utils.logInfo(logTag,  "setCommStatusFailed(): " + getStatusName());
		handler.sendEmptyMessage(80);
	}
	
	public void setStatusSuccessful() {
		Utils.logInfo(logTag, "setCommStatusSuccessful()");
		long now = app.getCurrentTimeMillis();
		lastCommPass = CommPassState.LAST_COMM_PASS_SUCCESSFUL;
		lastCommPassTime = now;
		lastSuccessfulTime = now;
		handler.sendEmptyMessage(80);
	}
	
	public boolean isFullyCommunicated() {
	
		// Exact equality; both counts come from the database at init and from the setters.
		return (communicatedRecords == totalRecords);
	}
	
	/** Returns the human-readable form of the current state of the communication pass */
	public String getStatusName() {
		
		String statusName;
		switch (lastCommPass) {
			case LAST_COMM_PASS_FAILED: 			statusName = "FAILED"; break;
			case LAST_COMM_PASS_FAILED_LONG: 		statusName = "FAILED_LONG"; break;
			case LAST_COMM_PASS_INIT: 				statusName = "INIT"; break;
			case LAST_COMM_PASS_STARTED: 			statusName = "STARTED"; break;
			case LAST_COMM_PASS_SUCCESSFUL: 		statusName = "SUCCESSFUL"; break;
			default: 								statusName = "UNKNOWN"; break;
		}
		return statusName;
	}
	
	
	public boolean isStatusInit() {
		return (lastCommPass == CommPassState.LAST_COMM_PASS_INIT);
	}
	
	public boolean isStatusStarted() {
		return (lastCommPass == CommPassState.LAST_COMM_PASS_STARTED);
	}
	
	public boolean isCommPassOverdue() {
		
		// not officially overdue until something has happened...
		if (lastCommPass == CommPassState.LAST_COMM_PASS_INIT)
			return false;

		if (configManager.getConfigState() == ConfigState.CONFIG_COMPLETE) { 
			long currentMSecs = app.getCurrentTimeMillis();
			// Overdue once the time since the last success exceeds timeoutMillis plus
			// 2 * graceFactor: 300000 + 4 = 300004 ms with the init values.
			return (currentMSecs - lastSuccessfulTime) > (timeoutMillis + (2 * graceFactor));
		} else {
			// Without a complete config only a failed state is overdue; STARTED and SUCCESSFUL
			// are not.
			return ((lastCommPass == CommPassState.LAST_COMM_PASS_FAILED) || (lastCommPass == CommPassState.LAST_COMM_PASS_FAILED_LONG));
		}
	}
	
	public String getStatusReport() {
		
		// Returning here keeps the unset pass time (0) out of the date formatting.
		if (lastCommPass == CommPassState.LAST_COMM_PASS_INIT)
			return "No communication passes yet!";

		StringBuilder sb = new StringBuilder();
		sb.append("LastCommPass: ").append(configManager.formatDate(lastCommPassTime, "EEE dd MMM, HH:mm:ss"));
		if (lastCommPass == CommPassState.LAST_COMM_PASS_SUCCESSFUL)
			sb.append("\nLastCommStatus: SUCCESS\n");
		else if (lastCommPass == CommPassState.LAST_COMM_PASS_INIT)
			sb.append("\nLastCommStatus: INITIALIZING\n");
		else if (lastCommPass == CommPassState.LAST_COMM_PASS_STARTED)
			sb.append("\nLastCommStatus: STARTED\n");
		else
			sb.append("\nLastCommStatus: FAILED\n");
		
		sb.append("LastSuccessfulCommPass: ");
		// A time of 0 means that kind of pass has never been recorded.
		if (lastSuccessfulTime > 0)
			sb.append(configManager.formatDate(lastSuccessfulTime, "EEE dd MMM, HH:mm:ss"));
		else
			sb.append("--");
		
		sb.append("\nLastFailedCommPass: ");
		if (lastFailedTime > 0)
			sb.append(configManager.formatDate(lastFailedTime, "EEE dd MMM, HH:mm:ss"));
		else
			sb.append("--");
		
		
		sb.append(String.format("\nRecords transferred: %d of %d", communicatedRecords, totalRecords));		
		sb.append(String.format("\nUnique scans in database: %d", uniqueScans));
		
		return sb.toString();
	}
}
