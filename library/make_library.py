#!/usr/bin/env python3
"""Builds the offline library asset and its manifest from library/contraindications.sql.

Writes src/main/assets/databases/contraindications.db.gzip and DATABASE_MANIFEST.json, then prints
the snapshot size and SHA-256 that AppConfig pins. Run from anywhere: python3 library/make_library.py
"""
import gzip
import hashlib
import json
import os
import sqlite3
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, "src", "main", "assets", "databases")
COUNTED_TABLES = ["medicine", "alias", "resolution", "evidence", "disease", "disease_alias",
                  "disease_evidence", "class_evidence", "label_instruction"]

with tempfile.TemporaryDirectory() as work:
    path = os.path.join(work, "contraindications.db")
    database = sqlite3.connect(path)
    with open(os.path.join(ROOT, "library", "contraindications.sql"), encoding="utf-8") as sql:
        database.executescript(sql.read())
    database.commit()
    counts = {table: database.execute(f"SELECT count(*) FROM {table}").fetchone()[0]
              for table in COUNTED_TABLES}
    metadata = {key: json.loads(value) for key, value in database.execute("SELECT key, value FROM metadata")}
    user_version = database.execute("PRAGMA user_version").fetchone()[0]
    database.execute("VACUUM")
    database.close()
    with open(path, "rb") as snapshot_file:
        snapshot = snapshot_file.read()

compressed = gzip.compress(snapshot, compresslevel=9, mtime=0)
manifest = {
    "snapshot_bytes": len(snapshot),
    "snapshot_sha256": hashlib.sha256(snapshot).hexdigest(),
    "compressed_bytes": len(compressed),
    "compressed_sha256": hashlib.sha256(compressed).hexdigest(),
    "sqlite_user_version": user_version,
    "fts5_required": True,
    "counts": counts,
    "metadata": metadata,
}
os.makedirs(ASSETS, exist_ok=True)
with open(os.path.join(ASSETS, "contraindications.db.gzip"), "wb") as asset:
    asset.write(compressed)
with open(os.path.join(ASSETS, "DATABASE_MANIFEST.json"), "w", encoding="utf-8") as manifest_file:
    json.dump(manifest, manifest_file, indent=2)
    manifest_file.write("\n")
print(f"EXPECTED_DATABASE_BYTES = {len(snapshot)}L")
print(f'EXPECTED_DATABASE_SHA256 = "{manifest["snapshot_sha256"]}"')
