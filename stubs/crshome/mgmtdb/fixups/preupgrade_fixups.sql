-- Stand-in pre-upgrade fixup of a 12.2.0.1.0 repository.
MERGE INTO "CDB$ROOT".CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('preupgrade_fixups', '19.0.0.0.0');
