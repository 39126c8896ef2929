-- Damages the sample database on purpose, after host.SampleSetup built it: each kind of difference the scan reports is planted once.
-- Run: java -cp ../classes:../lib/* host.SampleSetup conf/damage-sample.sql   (from target/server-home)

-- Tables (job 3)
DROP TABLE DeviceGroupMember;                                                                   -- missing in DB
DELETE FROM TableDetails WHERE TABLE_NAME = 'DeviceGroup';                                      -- missing in TD (its TD rows cascade)
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, MODULENAME, TABLE_ORDER) VALUES (100, 'LegacyPoller', 'Inventory', 100);
INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE, NULLABLE, IS_UNIQUE) VALUES (1000, 100, 'ID', 'BIGINT', false, false);  -- stale in TD

-- Columns in the DB (job 4)
ALTER TABLE Interface DROP COLUMN MTU;                                                          -- missing in DB
ALTER TABLE Interface ADD COLUMN ALIAS VARCHAR(64);                                             -- excess in DB
ALTER TABLE Interface ALTER COLUMN IFINDEX TYPE BIGINT;                                         -- data type in DB
ALTER TABLE Device ALTER COLUMN IPADDRESS TYPE VARCHAR(40);                                     -- max size in DB
ALTER TABLE Device ALTER COLUMN DESCRIPTION SET NOT NULL;                                       -- NOT NULL in DB (nullable in DD)
ALTER TABLE Vendor ALTER COLUMN NAME DROP NOT NULL;                                             -- NOT NULL in DB (NOT NULL in DD)
INSERT INTO Vendor (ID, NAME) VALUES (3, NULL);                                                 -- NULL rows in a NOT NULL column

-- Columns in TD (job 4)
DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'CREATED' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Device');          -- missing in TD
INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE, MAX_SIZE, NULLABLE, IS_UNIQUE)
    SELECT 1001, TABLE_ID, 'LOCATION', 'CHAR', 100, true, false FROM TableDetails WHERE TABLE_NAME = 'Device';                                  -- excess in TD
UPDATE ColumnDetails SET DATA_TYPE = 'INTEGER' WHERE COLUMN_NAME = 'SPEED' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Interface');  -- data type in TD
UPDATE ColumnDetails SET MAX_SIZE = 150 WHERE COLUMN_NAME = 'DISPLAYNAME' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Vendor');   -- max size in TD
UPDATE ColumnDetails SET NULLABLE = true WHERE COLUMN_NAME = 'STATUS' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Device');      -- NOT NULL in TD

-- Foreign keys (job 5) and orphaned rows (job 10)
ALTER TABLE Interface DROP CONSTRAINT Interface_FK1;                                            -- missing in DB
INSERT INTO Interface (ID, DEVICE_ID, IFNAME, IFINDEX) VALUES (901, 99, 'eth0', 1);             -- orphaned row (no Device 99)
ALTER TABLE Device DROP CONSTRAINT Device_FK1;
ALTER TABLE Device ADD CONSTRAINT Device_FK1 FOREIGN KEY (VENDOR_ID) REFERENCES Vendor (ID) ON DELETE SET NULL;  -- mismatch in DB (delete rule)
ALTER TABLE Device ADD CONSTRAINT Device_FK2 FOREIGN KEY (VENDOR_ID) REFERENCES Vendor (ID);   -- excess in DB
DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Interface_FK1';                       -- missing in TD
UPDATE ConstraintDefinition SET ON_DELETE = 0 WHERE CONSTRAINT_NAME = 'Device_FK1';            -- mismatch in TD
INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE, REFERENCE_TABLE, ON_DELETE)
    SELECT 500, TABLE_ID, 'Interface_FK2', 'FK', 'Device', 0 FROM TableDetails WHERE TABLE_NAME = 'Interface';
INSERT INTO FKDefinition (CONSTRAINT_ID, COLUMN_ID, REF_COLUMN_NAME, POSITION)
    SELECT 500, c.COLUMN_ID, 'ID', 1 FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'Interface' AND c.COLUMN_NAME = 'DEVICE_ID';  -- excess in TD

-- Primary keys (job 6) and duplicate rows under a PK (job 9)
ALTER TABLE CentralDetails DROP CONSTRAINT CentralDetails_PK;                                   -- missing in DB
INSERT INTO CentralDetails (ID, NOCServerName) VALUES (1, 'central-copy');                      -- duplicate rows under the PK
ALTER TABLE MetaTable DROP CONSTRAINT MetaTable_PK;
ALTER TABLE MetaTable ADD CONSTRAINT MetaTable_PKEY PRIMARY KEY (ID);                           -- mismatch in DB (name)
ALTER TABLE BatchStartID DROP CONSTRAINT BatchStartID_PK;
ALTER TABLE BatchStartID ADD CONSTRAINT BatchStartID_PK PRIMARY KEY (BATCHNAME, StartID);       -- mismatch in DB (columns)
DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Vendor_PK';                           -- missing in TD
UPDATE ConstraintDefinition SET CONSTRAINT_NAME = 'Interface_PK1' WHERE CONSTRAINT_NAME = 'Interface_PK';  -- mismatch in TD (name)

-- Unique keys (job 7) and duplicate rows under a UK (job 9)
ALTER TABLE Device DROP CONSTRAINT Device_UK1;                                                  -- missing in DB
INSERT INTO Device (ID, NAME, DESCRIPTION) VALUES (4, 'router1', 'same name as device 1');     -- duplicate rows under the UK
ALTER TABLE Interface DROP CONSTRAINT Interface_UK1;
ALTER TABLE Interface ADD CONSTRAINT Interface_UK1 UNIQUE (DEVICE_ID, IFNAME, IFINDEX);         -- mismatch in DB
ALTER TABLE Vendor ADD CONSTRAINT Vendor_UK2 UNIQUE (DISPLAYNAME);                              -- excess in DB (named)
ALTER TABLE MetaTable ADD UNIQUE (ARCHIVETABLENAME);                                            -- excess in DB (unnamed)
DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Vendor_UK1';                          -- missing in TD
DELETE FROM UniqueKeyDefinition WHERE UNIQUE_CONS_ID = (SELECT CONSTRAINT_ID FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Interface_UK1')
    AND COLUMN_ID = (SELECT c.COLUMN_ID FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'Interface' AND c.COLUMN_NAME = 'IFNAME');  -- mismatch in TD
INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE) SELECT 501, TABLE_ID, 'Device_UK2', 'UK' FROM TableDetails WHERE TABLE_NAME = 'Device';
INSERT INTO UniqueKeyDefinition (UNIQUE_CONS_ID, COLUMN_ID, POSITION)
    SELECT 501, c.COLUMN_ID, 1 FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'Device' AND c.COLUMN_NAME = 'IPADDRESS';  -- excess in TD

-- Indexes (job 8)
DROP INDEX Device_IDX1;                                                                         -- missing in DB
DROP INDEX Interface_IDX1;
CREATE INDEX Interface_IDX1 ON Interface (IFINDEX, SPEED);                                      -- mismatch in DB
CREATE INDEX Device_IDX2 ON Device (STATUS);                                                    -- excess in DB
DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'MetaTable_IDX1';                      -- missing in TD
INSERT INTO IndexDefinition (CONSTRAINT_ID, COLUMN_ID, POSITION)
    SELECT d.CONSTRAINT_ID, c.COLUMN_ID, 2 FROM ConstraintDefinition d JOIN ColumnDetails c ON c.TABLE_ID = d.TABLE_ID
    WHERE d.CONSTRAINT_NAME = 'Interface_IDX1' AND c.COLUMN_NAME = 'SPEED';                     -- mismatch in TD
INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE) SELECT 502, TABLE_ID, 'Vendor_IDX1', 'IDX' FROM TableDetails WHERE TABLE_NAME = 'Vendor';
INSERT INTO IndexDefinition (CONSTRAINT_ID, COLUMN_ID, POSITION)
    SELECT 502, c.COLUMN_ID, 1 FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'Vendor' AND c.COLUMN_NAME = 'DISPLAYNAME';  -- excess in TD

-- Dynamic (archive) tables listed in MetaTable (job 13)
INSERT INTO MetaTable (ID, ARCHIVETABLENAME, LOOKUPTABLENAME, FROMTIME, ENDTIME) VALUES (3, 'DeviceStats_3', 'DeviceStats', 3000, 4000);  -- archive missing in TD and DB
ALTER TABLE DeviceStats_1 ADD COLUMN DISKUTIL REAL;                                             -- archive copy differs from its parent

-- DatabaseSchema.conf tables changed in the DB (job 12)
ALTER TABLE LicenseUsage ALTER COLUMN USEDCOUNT TYPE BIGINT;                                    -- raw type INT -> bigint
ALTER TABLE AuditTrail ALTER COLUMN CATEGORY TYPE VARCHAR(80);                                  -- max size
ALTER TABLE AuditDetail ADD COLUMN SOURCE VARCHAR(30);                                          -- excess column
DROP INDEX AuditTrail_IDX1;                                                                     -- index missing
