-- The sample service's users (bean testJdbc1, model TestModel).
CREATE DATABASE IF NOT EXISTS mydata;
CREATE TABLE IF NOT EXISTS mydata.myuser (
    seqno BIGINT NOT NULL PRIMARY KEY,
    entId BIGINT,
    code VARCHAR(64),
    name VARCHAR(128),
    creator VARCHAR(64),
    createdate DATETIME,
    editor VARCHAR(64),
    modifydate DATETIME
);
