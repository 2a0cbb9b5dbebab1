-- Stand-in post-upgrade fixup of a repository upgraded to 19.0.0.0.0.
MERGE INTO "CDB$ROOT".CATALOG(COMPONENT, VERSION) KEY(COMPONENT) VALUES ('postupgrade_fixups', '19.0.0.0.0');
