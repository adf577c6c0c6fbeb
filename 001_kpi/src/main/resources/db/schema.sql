-- Dictionary schema: the tables and columns that the KPI mapping service reads and writes.
-- wmd_dict_field is a view over the tables that are written, so renames and UDC changes show in it.

CREATE TABLE wmn_entity (
  entity_id    NUMBER(10) PRIMARY KEY,
  entity_name  VARCHAR2(64) NOT NULL
);

CREATE TABLE wm_vendor (
  vendor_id    NUMBER(10) PRIMARY KEY,
  vendor_name  VARCHAR2(64) NOT NULL
);

CREATE TABLE wmd_field_group (
  field_group_id     NUMBER(10) PRIMARY KEY,
  field_group_short  VARCHAR2(16) NOT NULL
);

CREATE TABLE wmd_aggregator_base (
  aggr_id    CHAR(1) PRIMARY KEY,
  aggr_name  VARCHAR2(32) NOT NULL
);

CREATE TABLE wmd_field_def (
  field_id           NUMBER(10) PRIMARY KEY,
  entity_id          NUMBER(10) NOT NULL REFERENCES wmn_entity,
  field_type         CHAR(1) NOT NULL,
  datatype           VARCHAR2(16),
  field_aggregator   VARCHAR2(32),
  field_group_id     NUMBER(10) REFERENCES wmd_field_group,
  vendor_id          NUMBER(10) REFERENCES wm_vendor,
  field_calc_source  VARCHAR2(4000),
  field_desc         VARCHAR2(4000),
  field_header       VARCHAR2(100),
  field_header2      VARCHAR2(100)
);

CREATE TABLE wmd_dict_name (
  field_id   NUMBER(10) PRIMARY KEY REFERENCES wmd_field_def,
  entity_id  NUMBER(10) NOT NULL,
  name       VARCHAR2(128) NOT NULL
);
CREATE UNIQUE INDEX dict_name_unq ON wmd_dict_name (entity_id, name);

CREATE TABLE wmd_udc_def (
  field_id     NUMBER(10) PRIMARY KEY REFERENCES wmd_field_def,
  udc_source   VARCHAR2(4000),
  calc_source  VARCHAR2(4000),
  status       CHAR(1),
  complex      CHAR(1)
);

CREATE TABLE wmd_udc_sbh_definition (
  field_id             NUMBER(10) PRIMARY KEY REFERENCES wmd_field_def,
  sbh_definition_name  VARCHAR2(64),
  rate                 VARCHAR2(32)
);

CREATE TABLE wmd_udc_renamehist (
  field_id   NUMBER(10),
  entity_id  NUMBER(10),
  OldName    VARCHAR2(128),
  NewName    VARCHAR2(128),
  TStamp     DATE
);

CREATE TABLE wmd_field_uuid (
  field_uuid   VARCHAR2(64) NOT NULL,
  entity_name  VARCHAR2(64) NOT NULL,
  field_name   VARCHAR2(128) NOT NULL
);

CREATE TABLE wmd_technology (
  tech_id    NUMBER(10) PRIMARY KEY,
  tech_name  VARCHAR2(32) NOT NULL,
  tech_char  CHAR(1),
  tech_bit   NUMBER(2),
  tech_desc  VARCHAR2(128)
);

CREATE TABLE wmd_field_tech (
  field_id  NUMBER(10) REFERENCES wmd_field_def,
  tech_id   NUMBER(10) REFERENCES wmd_technology
);

CREATE TABLE wmd_data_source (
  datasource_id       NUMBER(10) PRIMARY KEY,
  datasource_use_udc  NUMBER(1)
);

CREATE TABLE pm_user (
  id    NUMBER(10) PRIMARY KEY,
  name  VARCHAR2(64) NOT NULL
);

CREATE TABLE wmd_dict_table (
  table_id        NUMBER(10) PRIMARY KEY,
  table_name      VARCHAR2(64) NOT NULL,
  is_time_series  CHAR(1),
  summary_id      NUMBER(10)
);

CREATE TABLE wmd_summary_table (
  table_id  NUMBER(10) REFERENCES wmd_dict_table
);

CREATE TABLE wmd_table_group (
  table_id      NUMBER(10) REFERENCES wmd_dict_table,
  frequency_id  NUMBER(10)
);

CREATE TABLE wm_file_control (
  file_type_id  NUMBER(10) PRIMARY KEY,
  file_type     VARCHAR2(32)
);

CREATE TABLE wm_file_table_map (
  table_id      NUMBER(10) REFERENCES wmd_dict_table,
  file_type_id  NUMBER(10) REFERENCES wm_file_control
);

CREATE TABLE wmd_col_def (
  table_id       NUMBER(10) REFERENCES wmd_dict_table,
  col_name       VARCHAR2(64) NOT NULL,
  field_id       NUMBER(10) REFERENCES wmd_field_def,
  ref_entity_id  NUMBER(10) REFERENCES wmn_entity
);

CREATE TABLE lc_loadmap (
  tabname  VARCHAR2(64),
  colname  VARCHAR2(64)
);

CREATE TABLE wmd_kpi_cache (
  field_id       NUMBER(10) PRIMARY KEY,
  field_name     VARCHAR2(128),
  vn_field_name  VARCHAR2(128),
  vendor_id      NUMBER(10),
  entity_id      NUMBER(10),
  expression     VARCHAR2(4000)
);

CREATE TABLE wmd_kpi_cache_expr (
  field_id    NUMBER(10),
  aggr_type   CHAR(1),
  expression  CLOB,
  PRIMARY KEY (field_id, aggr_type)
);

CREATE TABLE wmd_dict_field_depend (
  parent_field_id  NUMBER(10),
  child_field_id   NUMBER(10),
  is_udc           NUMBER(1)
);

CREATE TABLE wmn_entity_map (
  parent_entity  NUMBER(10),
  child_entity   NUMBER(10),
  column_id      NUMBER(10),
  column_id1     NUMBER(10),
  column_id2     NUMBER(10),
  distance       NUMBER(3)
);

CREATE TABLE wmn_context (
  context_id   NUMBER(10) PRIMARY KEY,
  context_use  CHAR(1)
);

CREATE TABLE wmn_entity_context (
  entity_id         NUMBER(10) REFERENCES wmn_entity,
  parent_entity_id  NUMBER(10) REFERENCES wmn_entity,
  context_id        NUMBER(10) REFERENCES wmn_context
);

CREATE VIEW wmd_dict_field AS
SELECT fd.field_id, dn.name field_name, fd.field_type, fd.field_calc_source,
       ud.udc_source udc_calc_source, fd.field_aggregator, fd.vendor_id, fd.entity_id,
       fd.datatype field_datatype, fd.field_desc, fd.field_header, fd.field_header2,
       cd.col_name table_column, cd.table_id
  FROM wmd_field_def fd
  JOIN wmd_dict_name dn ON dn.field_id = fd.field_id
  LEFT JOIN wmd_udc_def ud ON ud.field_id = fd.field_id
  LEFT JOIN wmd_col_def cd ON cd.field_id = fd.field_id;
