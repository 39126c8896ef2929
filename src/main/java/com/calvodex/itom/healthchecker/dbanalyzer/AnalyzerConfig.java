/*
 * Holds the analyzer's settings in two layers. The first layer is fixed options gathered on the
 * nested Builder and checked once by build(). The second is mutable scan state (restart flag,
 * table scan and skip sets, log folder count, sub-task lookup), set afterwards through protected
 * setters. Getters for the fixed options read the Builder's fields on each call instead of copying
 * them, and getConfigurations joins both layers into one multi-line text for logging.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import com.zoho.dddiff.DataDictionaryDiff;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class AnalyzerConfig {

	/**
	 * Kept by reference; every builder-backed getter below reads its field from this object at
	 * call time.
	 */
	private Builder builder;

	private boolean isDBARestarted = false;
	/**
	 * All four start null and stay null until their setter runs; getConfigurations prints a null
	 * set as [] and its count as ''.
	 */
	private Set<String> ddTablesToScan, ddTablesToSkip, schemaTablesToScan, schemaTablesToSkip;
	/**
	 * Stays 15 until setLogFolderCount replaces it.
	 */
	private int logFolderCount = 15;
	/**
	 * Null until setSubTaskVsTaskLookUp runs, so that setter must come before any
	 * getTaskTypeForSubTaskType call, whose get would otherwise throw NullPointerException.
	 */
	private Map<SubTaskType, TaskType> dbaSubTaskVsTaskLookUp;

	public AnalyzerConfig(Builder builder) {
		this.builder = builder;
	}

	public boolean isDBARestarted() {return isDBARestarted;	}

	protected void setDBARestartStatus(boolean isDBARestarted) {this.isDBARestarted = isDBARestarted;}

	public Set<String> getDDTablesToScan() {return ddTablesToScan;}

	/**
	 * The first non-null set passed is stored as is, and later calls add their elements into that
	 * same set, so values accumulate instead of replacing: passing {A} and then {B} leaves {A, B},
	 * and the first caller's set object grows too. The other three table setters follow the same
	 * merge rule.
	 */
	protected void setDDTablesToScan(Set<String> ddTablesToScan) {
		if(this.ddTablesToScan != null){
			this.ddTablesToScan.addAll(ddTablesToScan);
		}else{this.ddTablesToScan = ddTablesToScan;}
	}

	public Set<String> getDDTablesToSkip() {return ddTablesToSkip;}

	protected void setDDTablesToSkip(Set<String> ddTablesToSkip) {
		if(this.ddTablesToSkip != null){
			this.ddTablesToSkip.addAll(ddTablesToSkip);
		}else{this.ddTablesToSkip = ddTablesToSkip;}
	}

	public Set<String> getSchemaTablesToScan() {return schemaTablesToScan;}

	protected void setSchemaTablesToScan(Set<String> schemaTablesToScan) {
		if(this.schemaTablesToScan != null){
			this.schemaTablesToScan.addAll(schemaTablesToScan);
		}else{this.schemaTablesToScan = schemaTablesToScan;}
	}

	public Set<String> getSchemaTablesToSkip() {return schemaTablesToSkip;}

	protected void setSchemaTablesToSkip(Set<String> schemaTablesToSkip) {
		if(this.schemaTablesToSkip != null){
			this.schemaTablesToSkip.addAll(schemaTablesToSkip);
		}else{this.schemaTablesToSkip = schemaTablesToSkip;}
	}

	protected int getLogFolderCount() {return logFolderCount;}

	protected void setLogFolderCount(int logFolderCount) {this.logFolderCount = logFolderCount;}

	public Map<SubTaskType, TaskType> getSubTaskVsTaskLookUp() {return dbaSubTaskVsTaskLookUp;}

	/**
	 * Returns null for a sub-task type that has no entry in the lookup.
	 */
	public TaskType getTaskTypeForSubTaskType(SubTaskType subTaskType){
		return dbaSubTaskVsTaskLookUp.get(subTaskType);
	}

	protected void setSubTaskVsTaskLookUp(Map<SubTaskType, TaskType> dbaSubTaskVsTaskLookUp) {
		this.dbaSubTaskVsTaskLookUp = dbaSubTaskVsTaskLookUp;
	}

	public DBAType getDBAType(){return builder.dbaType;}

	public Logger getLogger(){return builder.logger;}

	public boolean isDBAEnabled() {
		return builder.isDBAEnabled;
	}

	protected boolean isAudit(){return builder.isAudit;}

	public boolean skipDynamicTables(){return builder.skipDynamicTables;}

	protected boolean isEnableDebugging() {
		return builder.enableDebugging;
	}

	protected boolean checkServerRunningStatus() {
		return builder.checkServerRunningStatus;
	}

	protected boolean selfStartAndStopDB() {return builder.selfStartAndStopDB;}

	protected boolean takeOverRunningDB() {
		return builder.takeOverRunningDB;
	}

	public int getStartDelay() {return builder.startDelay;}

	public int getScheduleFrequency() {return builder.scheduleFrequency;}

	public boolean isGranularBlock() {
		return builder.isGranularBlock;
	}

	public DataDictionaryDiff getDDDiff() {
		return builder.ddDiff;
	}

	public Properties getDDNewChangeProps(){return builder.ddNewChangeProps;}

	public Map<TaskType, DBATask> getDBATasks() {
		return builder.dbaTasks;
	}

	/**
	 * build() rejects a null task map, so on a built config only a task type absent from the map
	 * yields null here.
	 */
	public DBATask getDBATaskDetails(TaskType taskType) {
		return builder.dbaTasks.get(taskType);
	}

	/**
	 * Builder.toString supplies the fixed options first, then the scan state follows, with null
	 * collections shown as [] or '' so nothing here throws on unset state.
	 */
	public String getConfigurations() {
		return builder.toString()+"\n" +
				"dbaSubTaskVsTaskLookUp=" + (dbaSubTaskVsTaskLookUp == null ? "[]" : dbaSubTaskVsTaskLookUp) + "\n" +
				"ddTablesToScanCount=" + (ddTablesToScan == null ? "''" : ddTablesToScan.size()) + "\n" +
				"ddTablesToScan=" + (ddTablesToScan == null ? "[]" : ddTablesToScan) + "\n" +
				"ddTablesToSkipCount=" + (ddTablesToSkip == null ? "''" : ddTablesToSkip.size()) + "\n" +
				"ddTablesToSkip=" + (ddTablesToSkip == null ? "[]" : ddTablesToSkip) + "\n" +
				"schemaTablesToScanCount=" + (schemaTablesToScan == null ? "''" : schemaTablesToScan.size()) + "\n" +
				"schemaTablesToScan=" + (schemaTablesToScan == null ? "[]" : schemaTablesToScan) + "\n" +
				"schemaTablesToSkipCount=" + (schemaTablesToSkip == null ? "''" : schemaTablesToSkip.size()) + "\n" +
				"schemaTablesToSkip=" + (schemaTablesToSkip == null ? "[]" : schemaTablesToSkip) + "\n" +
				" ddNewChangeProps=" + (getDDNewChangeProps() == null ? "[]" : getDDNewChangeProps());
	}

	/**
	 * dbaType, logger and isDBAEnabled come from the constructor and cannot change; every other
	 * option keeps the default shown until a chained setter overrides it.
	 */
	public static class Builder {

		private final DBAType dbaType;
		private final Logger logger;
		private final boolean isDBAEnabled;
		/**
		 * Auditing, self start and stop of the DB, and taking over a running DB are on by default;
		 * the other three flags are off.
		 */
		private boolean isAudit = true, skipDynamicTables = false, enableDebugging = false, selfStartAndStopDB = true, takeOverRunningDB = true, checkServerRunningStatus = false;
		/**
		 * Both stay 0 unless set, and their setters refuse anything below 30, so a set value is at
		 * least 30.
		 */
		private int startDelay, scheduleFrequency;
		private boolean isGranularBlock = false;
		private DataDictionaryDiff ddDiff;
		private Properties ddNewChangeProps;
		/**
		 * If this stays null, build() throws, so setDBATasks must be called before build().
		 */
		private Map<TaskType, DBATask> dbaTasks = null;

		protected Builder setAudit(boolean isAudit) {
			this.isAudit = isAudit;
			return this;
		}

		protected Builder setSkipDynamicTables(boolean skipDynamicTables) {
			this.skipDynamicTables = skipDynamicTables;
			return this;
		}

		protected Builder setEnableDebugging(boolean enableDebugging) {
			this.enableDebugging = enableDebugging;
			return this;
		}

		protected Builder setCheckServerRunningStatus(boolean checkServerRunningStatus) {
			this.checkServerRunningStatus = checkServerRunningStatus;
			return this;
		}

		protected Builder setSelfStartAndStopDB(boolean selfStartAndStopDB) {
			this.selfStartAndStopDB = selfStartAndStopDB;
			return this;
		}

		protected Builder setTakeOverRunningDB(boolean takeOverRunningDB) {
			this.takeOverRunningDB = takeOverRunningDB;
			return this;
		}

		protected Builder setStartDelay(int startDelay) {
			// Checked at once, so for example 20 throws here before build() is ever reached.
			if(startDelay < 30){
				throw new IllegalArgumentException("startDelay cannot be lesser than 30 minutes");
			}
			this.startDelay = startDelay;
			return this;
		}

		protected Builder setScheduleFrequency(int scheduleFrequency) {
			if(scheduleFrequency < 30){
				throw new IllegalArgumentException("scheduleFrequency should be minimum of 1 day");
			}
			this.scheduleFrequency = scheduleFrequency;
			return this;
		}

		protected Builder setGranularBlock(boolean isGranularBlock) {
			this.isGranularBlock = isGranularBlock;
			return this;
		}

		protected Builder setDDDiff(DataDictionaryDiff ddDiff) {
			this.ddDiff = ddDiff;
			return this;
		}

		protected Builder setDDNewChangeProps(Properties ddNewChangeProps){
			this.ddNewChangeProps = ddNewChangeProps;
			return this;
		}

		protected Builder setDBATasks(Map<TaskType, DBATask> dbaTasks) {
			this.dbaTasks = dbaTasks;
			return this;
		}

		/**
		 * Checks cross-field rules in order and throws IllegalArgumentException on the first one
		 * that fails. For SCHEDULER, an unset startDelay is still 0 and fails the first check.
		 * Because setScheduleFrequency refuses values below 30, the scheduleFrequency < 1 check
		 * only catches the never-set case. Granular blocking is allowed only for PPM together with
		 * a DataDictionaryDiff, and a DD_NEW_CHANGE_ANALYSIS task that scans likewise needs PPM
		 * plus ddNewChangeProps.
		 */
		protected AnalyzerConfig build() throws Exception{
			if(dbaType == DBAType.SCHEDULER){
				if (startDelay < 30) {
					throw new IllegalArgumentException("startDelay is not configured");
				}
				if (scheduleFrequency < 1) {
					throw new IllegalArgumentException("scheduleFrequency is not configured");
				}
			}
			if(isGranularBlock){
				if(dbaType != DBAType.PPM){throw new IllegalArgumentException("'do.granular.block' is applicable only for PPM");}
				if(ddDiff == null){throw new IllegalArgumentException("DataDictionaryDiff cannot be null when 'do.granular.block' is enabled");}
			}
			if(dbaTasks == null){throw new IllegalArgumentException("DBA tasks cannot be empty");}
			// A DD_NEW_CHANGE_ANALYSIS entry whose isScan() is false passes without the PPM and
			// property checks.
			if(dbaTasks.get(TaskType.DD_NEW_CHANGE_ANALYSIS) != null && dbaTasks.get(TaskType.DD_NEW_CHANGE_ANALYSIS).isScan()){
				if(dbaType != DBAType.PPM){throw new IllegalArgumentException("DD_NEW_CHANGE_ANALYSIS' is applicable only for PPM");}
				if(ddNewChangeProps == null){throw new IllegalArgumentException("DDNewChangeProps cannot be null when 'DD_NEW_CHANGE_ANALYSIS' is enabled");}
			}
			// The new config wraps this builder, so builder setter calls made after this point
			// still show through the config's getters.
			return new AnalyzerConfig(this);
		}

		public Builder(DBAType dbaType, Logger logger, boolean isDBAEnabled) {
			this.dbaType = dbaType;
			this.logger = logger;
			this.isDBAEnabled = isDBAEnabled;
		}

		@Override
		public String toString() {
			// Relies on dbaTasks being non-null, which build() guarantees for every config that
			// reaches getConfigurations.
			return "dbaType=" + dbaType + "\n" +
					" isDBAEnabled=" + isDBAEnabled + "\n" +
					" isAudit=" + isAudit + "\n" +
					" skipDynamicTables=" + skipDynamicTables + "\n" +
					" enableDebugging=" + enableDebugging + "\n" +
					" checkServerRunningStatus=" + checkServerRunningStatus + "\n" +
					" selfStartAndStopDB=" + selfStartAndStopDB + "\n" +
					" takeOverRunningDB=" + takeOverRunningDB + "\n" +
					" startDelay='" + startDelay + '\'' + "\n" +
					" scheduleFrequency='" + scheduleFrequency + '\'' + "\n" +
					" isGranularBlock=" + isGranularBlock + "\n" +
					" dbaTasks=" + dbaTasks.toString();
		}
	}
}
