-- SQLite schema of the butler's local database, applied at every start (spring.sql.init).
-- One table per entity, columns in snake_case of the entity fields (map-underscore-to-camel-case).
-- Date fields are stored by sqlite-jdbc as epoch milliseconds (INTEGER); LocalDateTime fields are
-- written as epoch milliseconds by their mappers. Enums are stored by name.
-- Spring's script runner splits on semicolons: none may appear inside a literal.

CREATE TABLE IF NOT EXISTS ipc_butler_config (
    id    INTEGER PRIMARY KEY AUTOINCREMENT,
    key   TEXT NOT NULL UNIQUE,
    value TEXT
);

CREATE TABLE IF NOT EXISTS strategy (
    id                     INTEGER PRIMARY KEY AUTOINCREMENT,
    method                 TEXT NOT NULL UNIQUE,
    mqtt_rpc_data_message  TEXT
);

-- id is the config id the platform sends
CREATE TABLE IF NOT EXISTS attr_monitor (
    id                          INTEGER PRIMARY KEY,
    code                        TEXT,
    incident_id                 TEXT,
    enabled                     INTEGER,
    threshold_value             REAL,
    check_condition             TEXT,
    report_incident_identifier  TEXT,
    report_incident_name        TEXT,
    report_incident_class       TEXT,
    report_incident_type        TEXT,
    report_incident_sub_type    TEXT,
    report_incident_level       TEXT,
    report_interval             TEXT,
    report_interval_unit        TEXT
);

CREATE TABLE IF NOT EXISTS backup_task (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    task_name           TEXT,
    backup_source_addr  TEXT,
    backup_target_addr  TEXT,
    backup_run_mode     TEXT,
    task_cron           TEXT,
    max_save_number     INTEGER,
    status              INTEGER,
    create_time         TEXT,
    last_time           TEXT,
    last_result         TEXT,
    next_time           TEXT
);

CREATE TABLE IF NOT EXISTS backup_task_history (
    id              INTEGER PRIMARY KEY AUTOINCREMENT,
    backup_task_id  INTEGER REFERENCES backup_task (id) ON DELETE CASCADE,
    back_time       TEXT,
    backup_result   TEXT
);
CREATE INDEX IF NOT EXISTS idx_backup_task_history_task ON backup_task_history (backup_task_id);

CREATE TABLE IF NOT EXISTS debug_tool (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    tool_name          TEXT,
    tool_icon          TEXT,
    tool_program_path  TEXT
);

CREATE TABLE IF NOT EXISTS facility_attr (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    attr_name        TEXT,
    attr_identifier  TEXT,
    attr_data        TEXT,
    attr_details     TEXT,
    upsert_time      INTEGER
);
CREATE INDEX IF NOT EXISTS idx_facility_attr_identifier_time ON facility_attr (attr_identifier, upsert_time);
CREATE INDEX IF NOT EXISTS idx_facility_attr_time ON facility_attr (upsert_time);

CREATE TABLE IF NOT EXISTS facility_register_info (
    id                        INTEGER PRIMARY KEY AUTOINCREMENT,
    tenant_id                 INTEGER,
    customer_id               INTEGER,
    product_id                INTEGER,
    facility_code             TEXT,
    secret_key                TEXT,
    token                     TEXT,
    token_update_time         INTEGER,
    mqtt_addr_host            TEXT,
    mqtt_addr_port            TEXT,
    gateway_host              TEXT,
    gateway_port              TEXT,
    register_code             INTEGER,
    register_msg              TEXT,
    register_expiration_time  INTEGER
);

CREATE TABLE IF NOT EXISTS hardware_strategy (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    request_id          TEXT,
    status              INTEGER,
    name                TEXT,
    description         TEXT,
    hardware_interface  TEXT,
    control_way         TEXT,
    create_time         INTEGER
);
CREATE INDEX IF NOT EXISTS idx_hardware_strategy_request ON hardware_strategy (request_id);

CREATE TABLE IF NOT EXISTS software_template (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    request_id   TEXT,
    status       INTEGER,
    name         TEXT,
    description  TEXT,
    type         TEXT,
    control_way  TEXT,
    create_time  INTEGER
);
CREATE INDEX IF NOT EXISTS idx_software_template_request ON software_template (request_id);

CREATE TABLE IF NOT EXISTS port_control (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    request_id     TEXT,
    status         INTEGER,
    name           TEXT,
    description    TEXT,
    control_type   TEXT,
    control_way    TEXT,
    control_ports  TEXT,
    create_time    INTEGER
);
CREATE INDEX IF NOT EXISTS idx_port_control_request ON port_control (request_id);

CREATE TABLE IF NOT EXISTS incident_recall (
    id             INTEGER PRIMARY KEY AUTOINCREMENT,
    name           TEXT,
    outlier_desc   TEXT,
    warning_level  INTEGER,
    upsert_time    INTEGER
);
CREATE INDEX IF NOT EXISTS idx_incident_recall_time ON incident_recall (upsert_time);

-- id is the install id the platform sends
CREATE TABLE IF NOT EXISTS software_install (
    id            INTEGER PRIMARY KEY,
    file_name     TEXT,
    file_size     TEXT,
    version       TEXT,
    file_url      TEXT,
    description   TEXT,
    created_by    TEXT,
    created_time  TEXT,
    etag          TEXT
);

CREATE TABLE IF NOT EXISTS sys_setting (
    id                      INTEGER PRIMARY KEY AUTOINCREMENT,
    download_file_path      TEXT,
    download_rate_limiting  TEXT
);

CREATE TABLE IF NOT EXISTS third_client (
    clientid           TEXT PRIMARY KEY,
    client_secret      TEXT,
    host               TEXT,
    port               INTEGER,
    attr_receive_uri   TEXT,
    event_receive_uri  TEXT,
    UNIQUE (host, port)
);

CREATE TABLE IF NOT EXISTS health_evaluate (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    item         TEXT,
    score        INTEGER,
    level        TEXT,
    update_time  INTEGER
);
CREATE INDEX IF NOT EXISTS idx_health_evaluate_item ON health_evaluate (item);

CREATE TABLE IF NOT EXISTS health_detail (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    type              TEXT,
    item              TEXT,
    group_name        TEXT,
    score             TEXT,
    level             INTEGER,
    exception_scores  INTEGER,
    threshold         NUMERIC,
    update_time       INTEGER
);
CREATE INDEX IF NOT EXISTS idx_health_detail_type_item ON health_detail (type, item);

CREATE TABLE IF NOT EXISTS om_task (
    id                     INTEGER PRIMARY KEY AUTOINCREMENT,
    sn                     TEXT NOT NULL UNIQUE,
    status                 TEXT,
    task_msg               TEXT,
    task_reception_time    INTEGER,
    code                   TEXT,
    task_name              TEXT,
    task_cron              TEXT,
    execute_type           TEXT,
    sub_execute_type       TEXT,
    execute_control        TEXT,
    sub_tasks              TEXT,
    latest_execution_time  INTEGER,
    executing_sub_task     TEXT,
    start_download_time    INTEGER,
    finish_download_time   INTEGER
);

CREATE TABLE IF NOT EXISTS om_task_download_detail_record (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    sn           TEXT,
    file_name    TEXT,
    file_url     TEXT,
    file_size    TEXT,
    progress     INTEGER,
    create_time  INTEGER
);
CREATE INDEX IF NOT EXISTS idx_om_task_download_sn_time ON om_task_download_detail_record (sn, create_time);

CREATE TABLE IF NOT EXISTS om_task_execution_info (
    id                             INTEGER PRIMARY KEY AUTOINCREMENT,
    sn                             TEXT,
    task_key                       TEXT,
    progress_record_key            TEXT UNIQUE,
    execution_template             TEXT,
    source_file_download_records   TEXT,
    start_execute_time             INTEGER,
    finish_execute_time            INTEGER,
    start_download_time            INTEGER,
    finish_download_time           INTEGER
);
CREATE INDEX IF NOT EXISTS idx_om_task_execution_info_sn ON om_task_execution_info (sn, start_execute_time);

CREATE TABLE IF NOT EXISTS om_task_script_execution (
    id                            INTEGER PRIMARY KEY AUTOINCREMENT,
    progress_record_key           TEXT,
    template_name                 TEXT,
    script_execution_status       TEXT,
    execution_script_start_time   INTEGER,
    execution_script_finish_time  INTEGER
);
CREATE INDEX IF NOT EXISTS idx_om_task_script_execution_key ON om_task_script_execution (progress_record_key);

-- Seed rows the code reads and never creates.

-- remote (platform) and local policy configuration, both off until switched on
INSERT OR IGNORE INTO ipc_butler_config (key, value) VALUES ('remoteConfigEnabled', '0');
INSERT OR IGNORE INTO ipc_butler_config (key, value) VALUES ('localConfigEnabled', '0');

-- empty local policies, in the shape the local config endpoints write them
INSERT OR IGNORE INTO strategy (method, mqtt_rpc_data_message) VALUES ('controll_local',
    '{"requestId":0,"bizRequestId":"local","method":"controll","params":"{\"condition\":[],\"action\":-1,\"reportIncident\":{}}"}');
INSERT OR IGNORE INTO strategy (method, mqtt_rpc_data_message) VALUES ('WhiteList_local',
    '{"requestId":0,"bizRequestId":"local","method":"WhiteList","params":"{\"condition\":{\"programs\":[]},\"action\":-1,\"reportIncident\":{}}"}');
INSERT OR IGNORE INTO strategy (method, mqtt_rpc_data_message) VALUES ('attrMonitor_local',
    '{"requestId":0,"bizRequestId":"local","method":"attrMonitor","params":"[]"}');

-- the one system setting: downloads go under the data folder, no rate limit (0)
INSERT OR IGNORE INTO sys_setting (id, download_file_path, download_rate_limiting)
    SELECT 1, 'data/download', '0' WHERE NOT EXISTS (SELECT 1 FROM sys_setting);
