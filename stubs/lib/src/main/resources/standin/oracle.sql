-- Objects of the Oracle database stand-in: the wm_dictionary package as H2 aliases, and the
-- system values that GetSystemValueBooleanDAO reads.
CREATE SCHEMA wm_dictionary;
CREATE ALIAS wm_dictionary.update_kpi_cache FOR 'standin.oracle.WmDictionaryProcedures.updateKpiCache';
CREATE ALIAS wm_dictionary.new_udc_f FOR 'standin.oracle.WmDictionaryProcedures.newUdcF';
CREATE ALIAS wm_dictionary.update_udc FOR 'standin.oracle.WmDictionaryProcedures.updateUdc';
CREATE ALIAS wm_dictionary.delete_udc FOR 'standin.oracle.WmDictionaryProcedures.deleteUdc';
CREATE ALIAS wm_dictionary.dict_analyze FOR 'standin.oracle.WmDictionaryProcedures.analyze';
CREATE ALIAS wm_dictionary.cache_analyze FOR 'standin.oracle.WmDictionaryProcedures.analyze';

CREATE TABLE wm_system_values (
  value_name  VARCHAR2(64) PRIMARY KEY,
  value_text  VARCHAR2(64)
);
