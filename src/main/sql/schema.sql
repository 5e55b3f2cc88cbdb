-- The tables that the servlets read. Derby stands in for DB2.
CREATE TABLE ENV_CODE (
    env_code INTEGER NOT NULL,
    description VARCHAR(256)
);

CREATE TABLE all_data (
    x BIGINT NOT NULL,
    y BIGINT NOT NULL,
    screen_name VARCHAR(64) NOT NULL,
    timestamp TIMESTAMP NOT NULL,
    alert_flag INTEGER NOT NULL,
    dose_rate DECIMAL(12, 6),
    base_rate DECIMAL(12, 6),
    ra6_rate DECIMAL(12, 6),
    ra48_rate DECIMAL(12, 6),
    env_code INTEGER
);

CREATE TABLE location_index (
    x BIGINT NOT NULL,
    y BIGINT NOT NULL,
    location VARCHAR(256)
);
