-- Stand-in CRS home: the root's chained downgrade from 19 to 12.
DROP TABLE CHA_CONFIG;
MERGE INTO CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('root', '12.2.0.1.0');
