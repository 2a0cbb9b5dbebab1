-- Stand-in old home 12.2.0.1.0: the root's seed catalog.
MERGE INTO CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('catseedroot', '12.2.0.1.0');
