-- The tables of the framework: numbering rules (GlobRuleSrvimpl), a rule per tenant and its counters.
CREATE TABLE IF NOT EXISTS globrule (
    ruleId VARCHAR(64) NOT NULL,
    entId BIGINT NOT NULL,
    ruleName VARCHAR(128),
    ruleIsLen VARCHAR(8),
    ruleMaxLen BIGINT,
    ruleSysLen INT,
    ruleMode VARCHAR(32),
    ruleIsRule VARCHAR(8),
    ruleMaxCls INT,
    ruleDef VARCHAR(255),
    ruleTable VARCHAR(64),
    ruleCol VARCHAR(64),
    ruleStatus VARCHAR(8),
    ruleMemo VARCHAR(255),
    PRIMARY KEY (entId, ruleId)
);
CREATE TABLE IF NOT EXISTS globruledet (
    entId BIGINT NOT NULL,
    ruleId VARCHAR(64) NOT NULL,
    ruleTypeStr VARCHAR(128) NOT NULL,
    ruleCurSeqno VARCHAR(20),
    ruleTypeDay VARCHAR(20),
    PRIMARY KEY (entId, ruleId, ruleTypeStr)
);
-- The export urls of the JDBC components, by tag (JDBCCompomentServiceImpl.onBeforeExportData).
CREATE TABLE IF NOT EXISTS tagurl (
    tag VARCHAR(64) NOT NULL PRIMARY KEY,
    url VARCHAR(512),
    tname VARCHAR(128)
);
