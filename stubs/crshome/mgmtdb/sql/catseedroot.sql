-- Stand-in CRS home 19.0.0.0.0: the root's seed catalog.
MERGE INTO CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('catseedroot', '19.0.0.0.0');
