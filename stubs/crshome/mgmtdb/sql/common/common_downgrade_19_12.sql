-- Stand-in CRS home: a PDB's common downgrade from 19 to 12.
DROP TABLE CHA_MODELS;
MERGE INTO CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('common', '12.2.0.1.0');
