-- 8.x -> 9.0: the run history tables move aside as *_8 (SchemaMigratorUtil copies their rows
-- with the procedures of 9999.sql, then drops them) and come back keyed by xref ids.
-- Run by SchemaMigratorUtil.updateSchema(conn, 160); statements are separated by the marker below.
RENAME TABLE bg_transaction TO bg_transaction_8, bg_workflow TO bg_workflow_8,
  bg_transaction_com TO bg_transaction_com_8, bg_service_history TO bg_service_history_8,
  bg_schedule_history TO bg_schedule_history_8, bg_udt_admin_adapter TO bg_udt_admin_adapter_8
$$
CREATE TABLE bg_udt_admin_adapter (
  ADAPTER_TYPE_XREF int(10) DEFAULT NULL, ACCOUNT_ID int(11) DEFAULT NULL, WORKFLOW_GROUP_XREF int(10) DEFAULT NULL,
  WORKFLOW_NAME_XREF int(10) DEFAULT NULL, NAME_XREF int(10) DEFAULT NULL,
  SUCCESS bigint(20) DEFAULT NULL, DATASIZE bigint(20) DEFAULT NULL, TRANSFERTIME bigint(20) DEFAULT NULL,
  RETRIES bigint(20) DEFAULT NULL, DIRECTION text,
  TRANS_ID bigint(15) NOT NULL,
  BG_TIMESTAMP timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY TRANS_ID_IDX (TRANS_ID),
  KEY BG_TIMESTAMP_IDX (BG_TIMESTAMP)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE IF NOT EXISTS bg_xref_wf_group (
  ID int(10) NOT NULL AUTO_INCREMENT,
  GROUP_NAME varbinary(200) NOT NULL,
  PRIMARY KEY (ID),
  UNIQUE KEY GROUP_NAME_UQ (GROUP_NAME)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE IF NOT EXISTS bg_xref_status (
  ID int(10) NOT NULL AUTO_INCREMENT,
  STATUS varchar(50) NOT NULL,
  PRIMARY KEY (ID),
  UNIQUE KEY STATUS_UQ (STATUS)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
INSERT IGNORE INTO bg_xref_status (ID, STATUS) VALUES (1,'SUCCESS'),(2,'NOT_EXECUTED'),(3,'DISABLED'),
  (4,'SUCCESS_NO_DATA'),(5,'PROCESSING'),(6,'QUEUED'),(7,'ERROR'),(8,'ERR_INPROGRESS'),(9,'RESOLVED'),
  (10,'TRANS_ERRORS'),(11,'VALIDATION_ERRORS'),(12,'COMPLETE'),(13,'REMOVED_FROM_QUEUE'),(14,'USER_CANCELLED'),
  (15,'STATUS_PAUSED'),(16,'STATUS_BREAKPOINT'),(17,'STATUS_STOPPED'),(18,'CONCURRENCY_EXCEEDED'),(19,'QUEUED_FOR_REPROCESS')
$$
CREATE TABLE IF NOT EXISTS bg_xref_adapter_type (
  ID int(10) NOT NULL AUTO_INCREMENT,
  ADAPTER_TYPE varchar(100) NOT NULL,
  PRIMARY KEY (ID),
  UNIQUE KEY ADAPTER_TYPE_UQ (ADAPTER_TYPE)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE IF NOT EXISTS bg_xref_wf_item_type (
  ID int(10) NOT NULL AUTO_INCREMENT,
  WF_ITEM_TYPE varchar(100) NOT NULL,
  PRIMARY KEY (ID),
  UNIQUE KEY WF_ITEM_TYPE_UQ (WF_ITEM_TYPE)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE bg_transaction (
  TRANS_ID bigint(20) NOT NULL AUTO_INCREMENT,
  ACCOUNT_ID int(11) DEFAULT NULL,
  WORKFLOW_GROUP_XREF int(10) DEFAULT NULL,
  WORKFLOW_NAME_XREF int(10) DEFAULT NULL,
  START_TIME datetime DEFAULT NULL,
  TRANS_TIME bigint(20) DEFAULT NULL,
  HOSTNAME varchar(255) DEFAULT NULL,
  STATUS_XREF int(10) DEFAULT NULL,
  STATUS_MSG mediumtext,
  COMMENTS mediumtext,
  IN_REC_SIZE bigint(20) DEFAULT NULL,
  OUT_REC_SIZE bigint(20) DEFAULT NULL,
  TRANSLATION_CNT bigint(20) DEFAULT NULL,
  WF_ITEM_ID bigint(20) DEFAULT NULL,
  DAY_OF_MONTH tinyint(4) DEFAULT NULL,
  BG_TIMESTAMP timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (TRANS_ID),
  KEY ACCOUNT_IDX (ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF),
  KEY BG_TIMESTAMP_IDX (BG_TIMESTAMP)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE bg_workflow_item (
  WF_ITEM_ID bigint(20) NOT NULL AUTO_INCREMENT,
  TRANS_ID bigint(20) NOT NULL,
  ITEM_KEY varchar(255) NOT NULL,
  PARENT_ID bigint(20) DEFAULT NULL,
  WF_ITEM_TYPE_XREF int(10) DEFAULT NULL,
  NAME_XREF int(10) DEFAULT NULL,
  STATUS_XREF int(10) DEFAULT NULL,
  RECORD_SIZE bigint(20) DEFAULT NULL,
  STATUS_MSG mediumtext,
  WFITEM_VARS mediumblob,
  START_TIME datetime DEFAULT NULL,
  ELAPSED_TIME bigint(20) DEFAULT NULL,
  WF_OBJECT longblob,
  DAY_OF_MONTH tinyint(4) DEFAULT NULL,
  BG_TIMESTAMP timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (WF_ITEM_ID),
  UNIQUE KEY TRANS_ITEM_UQ (TRANS_ID, ITEM_KEY),
  KEY STATUS_IDX (STATUS_XREF, WF_ITEM_TYPE_XREF),
  KEY BG_TIMESTAMP_IDX (BG_TIMESTAMP)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE bg_transaction_com (
  ID bigint(20) NOT NULL AUTO_INCREMENT,
  TRANS_ID bigint(20) DEFAULT NULL,
  DIRECTION varchar(20) DEFAULT NULL,
  ADAPTER_TYPE_XREF int(10) DEFAULT NULL,
  ATTRIBS text,
  BG_TIMESTAMP timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE bg_service_history (
  ID bigint(20) NOT NULL AUTO_INCREMENT,
  DATE_TIME datetime DEFAULT NULL,
  ACCOUNT_ID int(11) DEFAULT NULL,
  WORKFLOW_GROUP_XREF int(10) DEFAULT NULL,
  WORKFLOW_NAME_XREF int(10) DEFAULT NULL,
  SERVICE_NAME_XREF int(10) DEFAULT NULL,
  ADAPTER_TYPE_XREF int(10) DEFAULT NULL,
  STATUS varchar(50) DEFAULT NULL,
  TRANSACTION_IDS text,
  BG_TIMESTAMP timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (ID),
  KEY GROUPBY_IDX (ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SERVICE_NAME_XREF, DATE_TIME)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE bg_schedule_history (
  ID bigint(20) NOT NULL AUTO_INCREMENT,
  DATE_TIME datetime DEFAULT NULL,
  ACCOUNT_ID int(11) DEFAULT NULL,
  WORKFLOW_GROUP_XREF int(10) DEFAULT NULL,
  WORKFLOW_NAME_XREF int(10) DEFAULT NULL,
  SCHEDULE_WF_GROUP_XREF int(10) DEFAULT NULL,
  SCHEDULE_NAME_XREF int(10) DEFAULT NULL,
  SCHEDULE_INTERVAL varchar(100) DEFAULT NULL,
  STATUS varchar(50) DEFAULT NULL,
  TRANSACTION_IDS text,
  NEXT_RUN_TIME varchar(50) DEFAULT NULL,
  LAST_RUN_TIME varchar(50) DEFAULT NULL,
  TYPE varchar(20) DEFAULT NULL,
  bg_timestamp timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (ID),
  KEY SCHEDULE_IDX (ACCOUNT_ID, SCHEDULE_WF_GROUP_XREF, SCHEDULE_NAME_XREF)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
CREATE TABLE IF NOT EXISTS bg_migration_status (
  table_name varchar(64) NOT NULL,
  rows_migrated bigint(20) NOT NULL DEFAULT '0',
  total_rows bigint(20) NOT NULL DEFAULT '0',
  start_time timestamp NULL DEFAULT NULL,
  run_time timestamp NULL DEFAULT NULL,
  PRIMARY KEY (table_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8
$$
-- 9.0 names of the system schedules that step 146 created under their 8.x names (Scheduler reads
-- these names); the transaction tables' backup starts as a copy of the administrative one.
UPDATE bg_system_schedules SET name = CASE name WHEN 'Data Retention' THEN 'Workflow Data Archive Retention'
  WHEN 'Database Backup' THEN 'Database Backup Administrative Tables' ELSE CONCAT(name, ' Purge') END
$$
INSERT INTO bg_system_schedules (name, enabled, run_time, retention_days, min_rows, zip_password, interval_qty,
  interval_unit, day_of_month, day_of_week, week_of_month, month_of_year, priority, real_time, concurrent, cron_string)
SELECT 'Database Backup Transaction Tables', enabled, run_time, retention_days, min_rows, zip_password, interval_qty,
  interval_unit, day_of_month, day_of_week, week_of_month, month_of_year, priority, real_time, concurrent, cron_string
FROM bg_system_schedules WHERE name = 'Database Backup Administrative Tables'
$$
