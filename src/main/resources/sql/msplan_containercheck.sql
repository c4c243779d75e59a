-- Run log of the container check task (MrpContainerCheckTask), one row per run of a configuration.
CREATE TABLE IF NOT EXISTS t_msplan_containercheck_e (fid BIGINT NOT NULL, fentryid BIGINT NOT NULL PRIMARY KEY, fseq INT, fopdate DATETIME, fopresult VARCHAR(255), fopdetialinfo_tag LONGTEXT, foptimelong DECIMAL(23,10), ftraceid VARCHAR(100));
