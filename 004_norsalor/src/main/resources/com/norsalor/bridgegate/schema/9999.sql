-- Functions and procedures the engine calls (SchemaMigratorUtil.verifyFunctionsAndStoredProcs runs
-- this script whenever one is missing). Statements are separated by the marker below.
DROP FUNCTION IF EXISTS get_xref_name
$$
CREATE FUNCTION get_xref_name(p_value VARCHAR(255)) RETURNS INT MODIFIES SQL DATA
BEGIN
  DECLARE v_id INT DEFAULT NULL;
  IF p_value IS NULL THEN RETURN NULL; END IF;
  SELECT ID INTO v_id FROM bg_xref_name WHERE NAME = p_value LIMIT 1;
  IF v_id IS NULL THEN
    INSERT INTO bg_xref_name (NAME) VALUES (p_value);
    SET v_id = LAST_INSERT_ID();
  END IF;
  RETURN v_id;
END
$$
DROP FUNCTION IF EXISTS get_name_from_xref
$$
CREATE FUNCTION get_name_from_xref(p_id INT) RETURNS VARCHAR(255) READS SQL DATA
BEGIN
  DECLARE v_value VARCHAR(255) DEFAULT NULL;
  SELECT NAME INTO v_value FROM bg_xref_name WHERE ID = p_id LIMIT 1;
  RETURN v_value;
END
$$
DROP FUNCTION IF EXISTS get_xref_wf_group
$$
CREATE FUNCTION get_xref_wf_group(p_value VARCHAR(255)) RETURNS INT MODIFIES SQL DATA
BEGIN
  DECLARE v_id INT DEFAULT NULL;
  IF p_value IS NULL THEN RETURN NULL; END IF;
  SELECT ID INTO v_id FROM bg_xref_wf_group WHERE GROUP_NAME = p_value LIMIT 1;
  IF v_id IS NULL THEN
    INSERT INTO bg_xref_wf_group (GROUP_NAME) VALUES (p_value);
    SET v_id = LAST_INSERT_ID();
  END IF;
  RETURN v_id;
END
$$
DROP FUNCTION IF EXISTS get_wf_group_from_xref
$$
CREATE FUNCTION get_wf_group_from_xref(p_id INT) RETURNS VARCHAR(255) READS SQL DATA
BEGIN
  DECLARE v_value VARCHAR(255) DEFAULT NULL;
  SELECT GROUP_NAME INTO v_value FROM bg_xref_wf_group WHERE ID = p_id LIMIT 1;
  RETURN v_value;
END
$$
DROP FUNCTION IF EXISTS get_xref_status
$$
CREATE FUNCTION get_xref_status(p_value VARCHAR(255)) RETURNS INT MODIFIES SQL DATA
BEGIN
  DECLARE v_id INT DEFAULT NULL;
  IF p_value IS NULL THEN RETURN NULL; END IF;
  SELECT ID INTO v_id FROM bg_xref_status WHERE STATUS = p_value LIMIT 1;
  IF v_id IS NULL THEN
    INSERT INTO bg_xref_status (STATUS) VALUES (p_value);
    SET v_id = LAST_INSERT_ID();
  END IF;
  RETURN v_id;
END
$$
DROP FUNCTION IF EXISTS get_status_from_xref
$$
CREATE FUNCTION get_status_from_xref(p_id INT) RETURNS VARCHAR(255) READS SQL DATA
BEGIN
  DECLARE v_value VARCHAR(255) DEFAULT NULL;
  SELECT STATUS INTO v_value FROM bg_xref_status WHERE ID = p_id LIMIT 1;
  RETURN v_value;
END
$$
DROP FUNCTION IF EXISTS get_xref_adapter_type
$$
CREATE FUNCTION get_xref_adapter_type(p_value VARCHAR(255)) RETURNS INT MODIFIES SQL DATA
BEGIN
  DECLARE v_id INT DEFAULT NULL;
  IF p_value IS NULL THEN RETURN NULL; END IF;
  SELECT ID INTO v_id FROM bg_xref_adapter_type WHERE ADAPTER_TYPE = p_value LIMIT 1;
  IF v_id IS NULL THEN
    INSERT INTO bg_xref_adapter_type (ADAPTER_TYPE) VALUES (p_value);
    SET v_id = LAST_INSERT_ID();
  END IF;
  RETURN v_id;
END
$$
DROP FUNCTION IF EXISTS get_adapter_type_from_xref
$$
CREATE FUNCTION get_adapter_type_from_xref(p_id INT) RETURNS VARCHAR(255) READS SQL DATA
BEGIN
  DECLARE v_value VARCHAR(255) DEFAULT NULL;
  SELECT ADAPTER_TYPE INTO v_value FROM bg_xref_adapter_type WHERE ID = p_id LIMIT 1;
  RETURN v_value;
END
$$
DROP FUNCTION IF EXISTS get_xref_wf_item_type
$$
CREATE FUNCTION get_xref_wf_item_type(p_value VARCHAR(255)) RETURNS INT MODIFIES SQL DATA
BEGIN
  DECLARE v_id INT DEFAULT NULL;
  IF p_value IS NULL THEN RETURN NULL; END IF;
  SELECT ID INTO v_id FROM bg_xref_wf_item_type WHERE WF_ITEM_TYPE = p_value LIMIT 1;
  IF v_id IS NULL THEN
    INSERT INTO bg_xref_wf_item_type (WF_ITEM_TYPE) VALUES (p_value);
    SET v_id = LAST_INSERT_ID();
  END IF;
  RETURN v_id;
END
$$
DROP FUNCTION IF EXISTS get_wf_item_type_from_xref
$$
CREATE FUNCTION get_wf_item_type_from_xref(p_id INT) RETURNS VARCHAR(255) READS SQL DATA
BEGIN
  DECLARE v_value VARCHAR(255) DEFAULT NULL;
  SELECT WF_ITEM_TYPE INTO v_value FROM bg_xref_wf_item_type WHERE ID = p_id LIMIT 1;
  RETURN v_value;
END
$$
DROP FUNCTION IF EXISTS get_xref_account_id
$$
CREATE FUNCTION get_xref_account_id(p_name VARCHAR(255)) RETURNS INT READS SQL DATA
BEGIN
  DECLARE v_id INT DEFAULT NULL;
  SELECT ACCOUNT_ID INTO v_id FROM bg_accounts WHERE ACCOUNT_NAME = p_name LIMIT 1;
  RETURN v_id;
END
$$
DROP FUNCTION IF EXISTS get_account_from_xref
$$
CREATE FUNCTION get_account_from_xref(p_id INT) RETURNS VARCHAR(255) READS SQL DATA
BEGIN
  DECLARE v_name VARCHAR(255) DEFAULT NULL;
  SELECT ACCOUNT_NAME INTO v_name FROM bg_accounts WHERE ACCOUNT_ID = p_id LIMIT 1;
  RETURN v_name;
END
$$
DROP FUNCTION IF EXISTS incr
$$
CREATE FUNCTION incr(p_name VARCHAR(100), p_amount BIGINT) RETURNS BIGINT MODIFIES SQL DATA
BEGIN
  INSERT INTO bg_sequence (NAME, VALUE) VALUES (p_name, p_amount) ON DUPLICATE KEY UPDATE VALUE = LAST_INSERT_ID(VALUE + p_amount);
  RETURN (SELECT VALUE FROM bg_sequence WHERE NAME = p_name);
END
$$
DROP FUNCTION IF EXISTS nextseq
$$
CREATE FUNCTION nextseq(p_name VARCHAR(100)) RETURNS BIGINT MODIFIES SQL DATA
BEGIN
  RETURN incr(p_name, 1);
END
$$
DROP FUNCTION IF EXISTS getNextSequence
$$
CREATE FUNCTION getNextSequence(p_name VARCHAR(100)) RETURNS BIGINT MODIFIES SQL DATA
BEGIN
  RETURN nextseq(p_name);
END
$$
DROP FUNCTION IF EXISTS verifyseq
$$
CREATE FUNCTION verifyseq(p_name VARCHAR(100), p_min BIGINT) RETURNS BIGINT MODIFIES SQL DATA
BEGIN
  INSERT INTO bg_sequence (NAME, VALUE) VALUES (p_name, p_min) ON DUPLICATE KEY UPDATE VALUE = GREATEST(VALUE, p_min);
  RETURN (SELECT VALUE FROM bg_sequence WHERE NAME = p_name);
END
$$
DROP PROCEDURE IF EXISTS migrateSchedule_history
$$
CREATE PROCEDURE migrateSchedule_history() MODIFIES SQL DATA
BEGIN
  DECLARE v_total BIGINT DEFAULT 0;
  SELECT COUNT(*) INTO v_total FROM bg_schedule_history_8;
  REPLACE INTO bg_migration_status (table_name, rows_migrated, total_rows, start_time, run_time) VALUES ('bg_schedule_history', 0, v_total, NOW(), NOW());
  INSERT INTO bg_schedule_history (DATE_TIME, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SCHEDULE_WF_GROUP_XREF,
      SCHEDULE_NAME_XREF, SCHEDULE_INTERVAL, STATUS, TRANSACTION_IDS, NEXT_RUN_TIME, LAST_RUN_TIME, TYPE, bg_timestamp)
    SELECT DATE_TIME, IFNULL(get_xref_account_id(ACCOUNT), -1), get_xref_wf_group(COM_GROUP), get_xref_name(COM_NAME),
      get_xref_wf_group(SCHEDULE_WF_GROUP), get_xref_name(SCHEDULE_NAME), SCHEDULE_INTERVAL, STATUS, TRANSACTION_IDS,
      NEXT_RUN_TIME, LAST_RUN_TIME, TYPE, IFNULL(bg_timestamp, NOW()) FROM bg_schedule_history_8;
  UPDATE bg_migration_status SET rows_migrated = total_rows, run_time = NOW() WHERE table_name = 'bg_schedule_history';
END
$$
DROP PROCEDURE IF EXISTS migrateService_history
$$
CREATE PROCEDURE migrateService_history() MODIFIES SQL DATA
BEGIN
  DECLARE v_total BIGINT DEFAULT 0;
  SELECT COUNT(*) INTO v_total FROM bg_service_history_8;
  REPLACE INTO bg_migration_status (table_name, rows_migrated, total_rows, start_time, run_time) VALUES ('bg_service_history', 0, v_total, NOW(), NOW());
  INSERT INTO bg_service_history (DATE_TIME, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, SERVICE_NAME_XREF,
      ADAPTER_TYPE_XREF, STATUS, TRANSACTION_IDS, BG_TIMESTAMP)
    SELECT DATE_TIME, get_xref_account_id(ACCOUNT), get_xref_wf_group(WF_GROUP), get_xref_name(WF_NAME),
      get_xref_name(SERVICE_NAME), get_xref_adapter_type(ADAPTER_TYPE), STATUS, TRANSACTION_IDS, BG_TIMESTAMP
    FROM bg_service_history_8;
  UPDATE bg_migration_status SET rows_migrated = total_rows, run_time = NOW() WHERE table_name = 'bg_service_history';
END
$$
DROP PROCEDURE IF EXISTS migrateUDT_admin_adapter
$$
CREATE PROCEDURE migrateUDT_admin_adapter() MODIFIES SQL DATA
BEGIN
  DECLARE v_total BIGINT DEFAULT 0;
  SELECT COUNT(*) INTO v_total FROM bg_udt_admin_adapter_8;
  REPLACE INTO bg_migration_status (table_name, rows_migrated, total_rows, start_time, run_time) VALUES ('bg_udt_admin_adapter', 0, v_total, NOW(), NOW());
  INSERT INTO bg_udt_admin_adapter (ADAPTER_TYPE_XREF, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, NAME_XREF, SUCCESS,
      DATASIZE, TRANSFERTIME, RETRIES, DIRECTION, TRANS_ID, BG_TIMESTAMP)
    SELECT get_xref_adapter_type(ADAPTER_TYPE), get_xref_account_id(ACCOUNT_NAME), get_xref_wf_group(WORKFLOW_GROUP),
      get_xref_name(WORKFLOW_NAME), get_xref_name(NAME), SUCCESS, DATASIZE, TRANSFERTIME, RETRIES, DIRECTION, TRANS_ID, BG_TIMESTAMP
    FROM bg_udt_admin_adapter_8;
  UPDATE bg_migration_status SET rows_migrated = total_rows, run_time = NOW() WHERE table_name = 'bg_udt_admin_adapter';
END
$$
DROP PROCEDURE IF EXISTS migrateTransactions
$$
CREATE PROCEDURE migrateTransactions(p_max BIGINT, p_min BIGINT) MODIFIES SQL DATA
BEGIN
  DECLARE v_total BIGINT DEFAULT 0;
  SELECT COUNT(*) INTO v_total FROM bg_transaction_8;
  REPLACE INTO bg_migration_status (table_name, rows_migrated, total_rows, start_time, run_time) VALUES ('bg_transaction', 0, v_total, NOW(), NOW());
  INSERT IGNORE INTO bg_transaction (TRANS_ID, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, START_TIME, TRANS_TIME,
      HOSTNAME, STATUS_XREF, STATUS_MSG, COMMENTS, IN_REC_SIZE, OUT_REC_SIZE, TRANSLATION_CNT, DAY_OF_MONTH, BG_TIMESTAMP)
    SELECT TRANS_ID, get_xref_account_id(ACCOUNT), get_xref_wf_group(COM_GROUP), get_xref_name(COM_NAME), START_TIME, TRANS_TIME,
      HOSTNAME, get_xref_status(STATUS), STATUS_MSG, COMMENTS, IN_REC_SIZE, OUT_REC_SIZE, TRANSLATION_CNT, DAY_OF_MONTH, BG_TIMESTAMP
    FROM bg_transaction_8 WHERE TRANS_ID BETWEEN p_min AND p_max;
  UPDATE bg_migration_status SET rows_migrated = total_rows, run_time = NOW() WHERE table_name = 'bg_transaction';
END
$$
DROP PROCEDURE IF EXISTS migrateWorkflows
$$
CREATE PROCEDURE migrateWorkflows(p_max BIGINT, p_min BIGINT) MODIFIES SQL DATA
BEGIN
  DECLARE v_total BIGINT DEFAULT 0;
  SELECT COUNT(*) INTO v_total FROM bg_workflow_8;
  REPLACE INTO bg_migration_status (table_name, rows_migrated, total_rows, start_time, run_time) VALUES ('bg_workflow', 0, v_total, NOW(), NOW());
  INSERT IGNORE INTO bg_workflow_item (WF_ITEM_ID, TRANS_ID, ITEM_KEY, PARENT_ID, WF_ITEM_TYPE_XREF, NAME_XREF, STATUS_XREF,
      RECORD_SIZE, STATUS_MSG, WFITEM_VARS, START_TIME, ELAPSED_TIME, DAY_OF_MONTH, BG_TIMESTAMP)
    SELECT WF_ID, IFNULL(TRANS_ID, 0), CONCAT('8:', WF_ID), PARENT_ID, get_xref_wf_item_type(WF_TYPE), get_xref_name(NAME),
      get_xref_status(STATUS), RECORD_SIZE, STATUS_MSG, WFITEM_VARS, START_TIME, ELAPSED_TIME, DAY_OF_MONTH, BG_TIMESTAMP
    FROM bg_workflow_8 WHERE WF_ID BETWEEN p_min AND p_max;
  UPDATE bg_migration_status SET rows_migrated = total_rows, run_time = NOW() WHERE table_name = 'bg_workflow';
END
$$
DROP PROCEDURE IF EXISTS migrateUpdateParentID
$$
CREATE PROCEDURE migrateUpdateParentID(p_max BIGINT, p_min BIGINT, p_count BIGINT) MODIFIES SQL DATA
BEGIN
  -- items keep their 8.x ids (WF_ITEM_ID = WF_ID), so a parent id still names its workflow; only
  -- parents that were not copied are cleared
  REPLACE INTO bg_migration_status (table_name, rows_migrated, total_rows, start_time, run_time) VALUES ('bg_workflow_parent', 0, IFNULL(p_count, 0), NOW(), NOW());
  UPDATE bg_workflow_item i LEFT JOIN bg_workflow_item p ON p.WF_ITEM_ID = i.PARENT_ID SET i.PARENT_ID = NULL
    WHERE i.WF_ITEM_ID BETWEEN p_min AND p_max AND i.PARENT_ID IS NOT NULL AND p.WF_ITEM_ID IS NULL;
  UPDATE bg_migration_status SET rows_migrated = total_rows, run_time = NOW() WHERE table_name = 'bg_workflow_parent';
END
$$
