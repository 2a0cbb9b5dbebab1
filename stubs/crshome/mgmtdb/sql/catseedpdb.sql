-- Stand-in CRS home 19.0.0.0.0: a PDB's seed catalog.
MERGE INTO CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('catseedpdb', '19.0.0.0.0');
