-- SPO_MODE seed: settings read through commons-configuration (confName 'flex'). Existing rows
-- are kept, so a configuration uploaded later survives a restart.
INSERT INTO application_settings (key, confname, value)
VALUES ('sheetParsingConfiguration', 'flex',
        '{"skipRows": 1, "columnsMapping": {"number": 0, "date": 1, "declaredValueInKops": 2, "insurancePrice": 3, "insuranceCompanyMSP": 4}}'),
       ('lastSyncedBlockNumber.transport-insurance-channel', 'flex', '0'),
       ('lastSyncedBlockNumber.control-channel', 'flex', '0')
ON CONFLICT (key, confname) DO NOTHING;
