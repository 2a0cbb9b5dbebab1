-- Stand-in old home 12.2.0.1.0: a PDB's seed catalog.
MERGE INTO CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('catseedpdb', '12.2.0.1.0');
