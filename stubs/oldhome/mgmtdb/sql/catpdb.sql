-- Stand-in old home 12.2.0.1.0: a PDB's catalog.
MERGE INTO CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('catpdb', '12.2.0.1.0');
