-- Sample offline library: small, made-up content in the schema that DictionaryRepository and
-- LibraryInstaller read. It is not clinical information.
-- Remake the asset and its manifest with: python3 library/make_library.py
PRAGMA foreign_keys = ON;

CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE medicine (
    id INTEGER PRIMARY KEY, name TEXT NOT NULL, concept_type TEXT, strength TEXT, dose_form TEXT
);
CREATE TABLE alias (
    id INTEGER PRIMARY KEY, medicine_id INTEGER NOT NULL REFERENCES medicine(id), name TEXT NOT NULL
);
CREATE VIRTUAL TABLE alias_fts USING fts5(name);
CREATE TABLE resolution (
    medicine_id INTEGER NOT NULL REFERENCES medicine(id),
    ingredient_id INTEGER NOT NULL REFERENCES medicine(id),
    PRIMARY KEY (medicine_id, ingredient_id)
);
CREATE TABLE disease (
    id INTEGER PRIMARY KEY, name TEXT NOT NULL, code TEXT NOT NULL, code_system TEXT NOT NULL
);
CREATE TABLE disease_alias (
    id INTEGER PRIMARY KEY, disease_id INTEGER NOT NULL REFERENCES disease(id), name TEXT NOT NULL
);
CREATE VIRTUAL TABLE disease_fts USING fts5(name);

-- Every evidence table ends with the same source columns.
CREATE TABLE evidence (
    id INTEGER PRIMARY KEY,
    subject_id INTEGER NOT NULL REFERENCES medicine(id),
    target_id INTEGER NOT NULL REFERENCES medicine(id),
    passage TEXT NOT NULL, context_json TEXT NOT NULL, label_title TEXT, labeler TEXT, set_id TEXT,
    label_version TEXT, label_date TEXT, heading TEXT, source_url TEXT, source_sha256 TEXT,
    retrieved_at TEXT, qualifiers TEXT, evidence_identity TEXT NOT NULL,
    review_status TEXT NOT NULL, origin TEXT NOT NULL
);
CREATE TABLE disease_evidence (
    id INTEGER PRIMARY KEY,
    subject_id INTEGER NOT NULL REFERENCES medicine(id),
    disease_id INTEGER NOT NULL REFERENCES disease(id),
    passage TEXT NOT NULL, context_json TEXT NOT NULL, label_title TEXT, labeler TEXT, set_id TEXT,
    label_version TEXT, label_date TEXT, heading TEXT, source_url TEXT, source_sha256 TEXT,
    retrieved_at TEXT, qualifiers TEXT, evidence_identity TEXT NOT NULL,
    review_status TEXT NOT NULL, origin TEXT NOT NULL
);
CREATE TABLE class_evidence (
    id INTEGER PRIMARY KEY,
    subject_id INTEGER NOT NULL REFERENCES medicine(id),
    class_system TEXT NOT NULL, class_code TEXT NOT NULL, class_name TEXT NOT NULL,
    predicate TEXT NOT NULL,
    passage TEXT NOT NULL, context_json TEXT NOT NULL, label_title TEXT, labeler TEXT, set_id TEXT,
    label_version TEXT, label_date TEXT, heading TEXT, source_url TEXT, source_sha256 TEXT,
    retrieved_at TEXT, qualifiers TEXT, evidence_identity TEXT NOT NULL,
    review_status TEXT NOT NULL, origin TEXT NOT NULL
);
CREATE TABLE label_instruction (
    id INTEGER PRIMARY KEY,
    subject_id INTEGER NOT NULL REFERENCES medicine(id),
    passage TEXT NOT NULL, context_json TEXT NOT NULL, label_title TEXT, labeler TEXT, set_id TEXT,
    label_version TEXT, label_date TEXT, heading TEXT, source_url TEXT, source_sha256 TEXT,
    retrieved_at TEXT, qualifiers TEXT, evidence_identity TEXT NOT NULL,
    review_status TEXT NOT NULL, origin TEXT NOT NULL
);
CREATE TABLE label_product_reference (
    medicine_id INTEGER PRIMARY KEY REFERENCES medicine(id),
    components_json TEXT NOT NULL, mapping_reason TEXT NOT NULL
);
CREATE TABLE medrt_association (
    identity TEXT PRIMARY KEY, predicate TEXT NOT NULL,
    from_system TEXT NOT NULL, from_code TEXT NOT NULL, from_name TEXT NOT NULL,
    to_system TEXT NOT NULL, to_code TEXT NOT NULL, to_name TEXT NOT NULL,
    qualifiers_json TEXT NOT NULL, xml TEXT NOT NULL
);

-- Metadata values are JSON texts.
INSERT INTO metadata VALUES
    ('version', '"2.0.0+paracetamol.1"'),
    ('notice', '"Sample library for development and tests. Not clinical information."');

INSERT INTO medicine VALUES
    (1, 'simvastatin', 'IN', NULL, NULL),
    (2, 'simvastatin 20 MG Oral Tablet', 'SCD', '20 mg', 'Oral Tablet'),
    (3, 'clarithromycin', 'IN', NULL, NULL),
    (4, 'amiodarone', 'IN', NULL, NULL),
    (5, 'paracetamol', 'IN', NULL, NULL),
    (6, 'paracetamol 500 MG Oral Tablet', 'SCD', '500 mg', 'Oral Tablet'),
    (7, 'ibuprofen', 'IN', NULL, NULL);

INSERT INTO alias VALUES
    (1, 1, 'simvastatin'),
    (2, 1, 'Sample Statin Brand'),
    (3, 2, 'simvastatin 20 MG Oral Tablet'),
    (4, 2, 'simvastatin 20mg tablet'),
    (5, 3, 'clarithromycin'),
    (6, 4, 'amiodarone'),
    (7, 5, 'paracetamol'),
    (8, 5, 'acetaminophen'),
    (9, 6, 'paracetamol 500 MG Oral Tablet'),
    (10, 7, 'ibuprofen');

INSERT INTO resolution VALUES (2, 1), (6, 5);

INSERT INTO disease VALUES
    (1, 'asthma', 'J45', 'ICD-10'),
    (2, 'myopathy', 'G72.9', 'ICD-10'),
    (3, 'liver disease', 'K76.9', 'ICD-10'),
    (4, 'peptic ulcer', 'K27.9', 'ICD-10');

INSERT INTO disease_alias VALUES
    (1, 1, 'asthma'),
    (2, 1, 'bronchial asthma'),
    (3, 2, 'myopathy'),
    (4, 3, 'liver disease'),
    (5, 3, 'active liver disease'),
    (6, 4, 'peptic ulcer');

INSERT INTO evidence (id, subject_id, target_id, passage, context_json, label_title, labeler,
    set_id, label_version, label_date, heading, source_url, source_sha256, retrieved_at,
    qualifiers, evidence_identity, review_status, origin) VALUES
    (1, 1, 3, 'Sample passage: simvastatin is not to be taken with clarithromycin.',
     '{"section":"Contraindications","paragraph":1}', 'Simvastatin sample label', 'Sample Labeler',
     'sample-set-1', '4', '2025-11-02', 'CONTRAINDICATIONS', 'https://labels.example/sample-set-1',
     NULL, '2026-01-10T00:00:00Z', '{"severity":"contraindicated"}', 'sample-evidence-1',
     'sample', 'sample library'),
    (2, 2, 3, 'Sample passage: simvastatin 20 mg tablets are not to be taken with clarithromycin.',
     '{"section":"Contraindications","paragraph":2}', 'Simvastatin 20 mg sample label',
     'Sample Labeler', 'sample-set-2', '7', '2026-01-05', 'CONTRAINDICATIONS',
     'https://labels.example/sample-set-2',
     '5b1d6f0c7e2a4b3c9d8e7f6a5b4c3d2e1f0a9b8c7d6e5f4a3b2c1d0e9f8a7b6c', '2026-01-10T00:00:00Z',
     '{"severity":"contraindicated","population":"adults"}', 'sample-evidence-2',
     'sample', 'sample library'),
    (3, 4, 1, 'Sample passage: amiodarone limits the simvastatin dose.',
     '{"section":"Dosage","paragraph":3}', 'Amiodarone sample label', 'Sample Labeler',
     'sample-set-3', '2', '2025-08-20', 'DOSAGE', NULL, NULL, '2026-01-10T00:00:00Z', NULL,
     'sample-evidence-3', 'sample', 'sample library'),
    (4, 7, 5, 'Sample passage: ibuprofen and paracetamol are recorded together.',
     '{"section":"Interactions"}', 'Ibuprofen sample label', 'Sample Labeler', 'sample-set-4', '1',
     '2025-05-01', 'INTERACTIONS', NULL, NULL, '2026-01-10T00:00:00Z', NULL, 'sample-evidence-4',
     'sample', 'sample library');

INSERT INTO disease_evidence (id, subject_id, disease_id, passage, context_json, label_title,
    labeler, set_id, label_version, label_date, heading, source_url, source_sha256, retrieved_at,
    qualifiers, evidence_identity, review_status, origin) VALUES
    (1, 1, 3, 'Sample passage: simvastatin is not to be used in active liver disease.',
     '{"section":"Contraindications"}', 'Simvastatin sample label', 'Sample Labeler',
     'sample-set-1', '4', '2025-11-02', 'CONTRAINDICATIONS', NULL, NULL, '2026-01-10T00:00:00Z',
     '{"state":"active"}', 'sample-disease-1', 'sample', 'sample library'),
    (2, 1, 2, 'Sample passage: stop simvastatin if myopathy occurs.',
     '{"section":"Warnings"}', 'Simvastatin sample label', 'Sample Labeler', 'sample-set-1', '4',
     '2025-11-02', 'WARNINGS', NULL, NULL, '2026-01-10T00:00:00Z', NULL, 'sample-disease-2',
     'sample', 'sample library'),
    (3, 7, 1, 'Sample passage: ibuprofen may worsen asthma.',
     '{"section":"Precautions"}', 'Ibuprofen sample label', 'Sample Labeler', 'sample-set-4', '1',
     '2025-05-01', 'PRECAUTIONS', NULL, NULL, '2026-01-10T00:00:00Z', NULL, 'sample-disease-3',
     'sample', 'sample library'),
    (4, 7, 4, 'Sample passage: ibuprofen is not to be used with an active peptic ulcer.',
     '{"section":"Contraindications"}', 'Ibuprofen sample label', 'Sample Labeler',
     'sample-set-4', '1', '2025-05-01', 'CONTRAINDICATIONS', NULL, NULL, '2026-01-10T00:00:00Z',
     NULL, 'sample-disease-4', 'sample', 'sample library');

INSERT INTO class_evidence (id, subject_id, class_system, class_code, class_name, predicate,
    passage, context_json, label_title, labeler, set_id, label_version, label_date, heading,
    source_url, source_sha256, retrieved_at, qualifiers, evidence_identity, review_status,
    origin) VALUES
    (1, 1, 'SAMPLE', 'CYP3A4-STRONG', 'Strong CYP3A4 inhibitors', 'CI_with',
     'Sample passage: simvastatin is not to be taken with strong CYP3A4 inhibitors.',
     '{"section":"Contraindications"}', 'Simvastatin sample label', 'Sample Labeler',
     'sample-set-1', '4', '2025-11-02', 'CONTRAINDICATIONS', NULL, NULL, '2026-01-10T00:00:00Z',
     NULL, 'sample-class-1', 'sample', 'sample library'),
    (2, 7, 'SAMPLE', 'NSAID', 'Non-steroidal anti-inflammatory drugs', 'has_class',
     'Sample passage: ibuprofen belongs to the NSAID class.', '{"section":"Description"}',
     'Ibuprofen sample label', 'Sample Labeler', 'sample-set-4', '1', '2025-05-01',
     'DESCRIPTION', NULL, NULL, '2026-01-10T00:00:00Z', NULL, 'sample-class-2', 'sample',
     'sample library');

-- 32 numbered instructions from one sample label, so the instruction groups fill a second page.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 32)
INSERT INTO label_instruction (id, subject_id, passage, context_json, label_title, labeler,
    set_id, label_version, label_date, heading, source_url, source_sha256, retrieved_at,
    qualifiers, evidence_identity, review_status, origin)
SELECT i, 1, 'Sample instruction ' || i || ' of 32 from the simvastatin sample label.',
    '{"section":"Instructions","item":' || i || '}', 'Simvastatin sample label', 'Sample Labeler',
    'sample-set-1', '4', '2025-11-02', printf('Instruction %02d', i), NULL, NULL,
    '2026-01-10T00:00:00Z', NULL, 'sample-instruction-' || i, 'sample', 'sample library'
FROM n;

INSERT INTO label_product_reference VALUES
    (2, '[{"ingredient":"simvastatin","strength":"20 mg"}]',
     'Sample mapping: the whole product matched by ingredient and strength.');

INSERT INTO medrt_association VALUES
    ('sample-evidence-2', 'CI_with', 'SAMPLE', 'SIMVA-20', 'simvastatin 20 MG Oral Tablet',
     'SAMPLE', 'CLARI', 'clarithromycin', '{"source":"sample"}',
     '<association predicate="CI_with" sample="true"/>');

INSERT INTO alias_fts (rowid, name) SELECT id, name FROM alias;
INSERT INTO disease_fts (rowid, name) SELECT id, name FROM disease_alias;
