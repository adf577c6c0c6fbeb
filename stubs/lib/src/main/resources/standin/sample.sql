-- Sample dictionary of the Oracle database stand-in: BSC is the parent of Cell (through the NC
-- column CELL_NC.bsc_ref and a reporting context); Region is a context parent of BSC with no NC
-- column. Two vendors, counters, KPIs (one per vendor under one vendor-neutral name) and UDCs
-- (udc_double uses udc_traffic).
INSERT INTO wmn_entity VALUES (1, 'BSC');
INSERT INTO wmn_entity VALUES (2, 'Cell');
INSERT INTO wmn_entity VALUES (3, 'Region');

INSERT INTO wm_vendor VALUES (1, 'Nokia');
INSERT INTO wm_vendor VALUES (2, 'Ericsson');

INSERT INTO wmd_field_group VALUES (1, 'STD');
INSERT INTO wmd_field_group VALUES (2, 'EXT');
INSERT INTO wmd_field_group VALUES (3, 'UDC');

INSERT INTO wmd_aggregator_base VALUES ('S', 'sumsum');
INSERT INTO wmd_aggregator_base VALUES ('A', 'avgavg');
INSERT INTO wmd_aggregator_base VALUES ('X', 'maxmax');
INSERT INTO wmd_aggregator_base VALUES ('N', 'minmin');
INSERT INTO wmd_aggregator_base VALUES ('V', 'avgsum');
INSERT INTO wmd_aggregator_base VALUES ('C', 'countsum');
INSERT INTO wmd_aggregator_base VALUES ('L', 'nilmax');

INSERT INTO wmd_dict_table VALUES (1, 'BSC_NC', 'N', 0);
INSERT INTO wmd_dict_table VALUES (2, 'CELL_NC', 'N', 0);
INSERT INTO wmd_dict_table VALUES (3, 'CELL_TRAFFIC', 'Y', 0);
INSERT INTO wmd_dict_table VALUES (4, 'CELL_TRAFFIC_DAY', 'Y', 3);
INSERT INTO wmd_dict_table VALUES (5, 'REGION_INFO', 'N', 0);
INSERT INTO wmd_summary_table VALUES (4);
INSERT INTO wmd_table_group VALUES (3, 15);
INSERT INTO wm_file_control VALUES (1, 'CSV');
INSERT INTO wm_file_control VALUES (2, 'XML');
INSERT INTO wm_file_table_map VALUES (1, 1);
INSERT INTO wm_file_table_map VALUES (2, 1);
INSERT INTO wm_file_table_map VALUES (3, 1);
INSERT INTO wm_file_table_map VALUES (3, 2);

-- field_id, entity_id, field_type, datatype, field_aggregator, field_group_id, vendor_id,
-- field_calc_source, field_desc, field_header, field_header2
INSERT INTO wmd_field_def VALUES (101, 1, 'C', 'S', 'nilmax', 1, NULL, NULL, 'Vendor of the BSC', 'Vendor', NULL);
INSERT INTO wmd_field_def VALUES (102, 2, 'C', 'I', 'nilmax', 1, NULL, NULL, 'BSC of the cell', 'BSC', NULL);
INSERT INTO wmd_field_def VALUES (103, 2, 'C', 'I', 'sumsum', 1, NULL, NULL, 'Dropped calls', 'Drops', NULL);
INSERT INTO wmd_field_def VALUES (104, 2, 'C', 'I', 'sumsum', 1, NULL, NULL, 'Call attempts', 'Attempts', NULL);
INSERT INTO wmd_field_def VALUES (105, 2, 'C', 'F', 'avgavg', 1, NULL, NULL, 'Traffic in Erlang', 'Traffic', NULL);
INSERT INTO wmd_field_def VALUES (106, 2, 'C', 'S', 'nilmax', 1, NULL, NULL, 'Cell name', 'Name', NULL);
INSERT INTO wmd_field_def VALUES (107, 2, 'S', 'I', 'nilmax', 1, NULL, NULL, 'Period length', 'Duration', NULL);
INSERT INTO wmd_field_def VALUES (108, 3, 'C', 'I', 'sumsum', 1, NULL, NULL, 'Area of the region', 'Area', NULL);
INSERT INTO wmd_field_def VALUES (201, 2, 'E', 'F', 'sumsum', 1, NULL, '[Cell]![drops] / [Cell]![attempts] * 100', 'Drop rate', 'Drop rate', '%');
INSERT INTO wmd_field_def VALUES (202, 2, 'E', 'I', 'sumsum', 1, 1, '[Cell]![attempts] - [Cell]![drops]', 'Successful calls', 'Success', NULL);
INSERT INTO wmd_field_def VALUES (203, 2, 'E', 'I', 'sumsum', 1, 2, '[Cell]![attempts] - 2 * [Cell]![drops]', 'Successful calls', 'Success', NULL);
INSERT INTO wmd_field_def VALUES (204, 2, 'E', 'F', 'sumsum', 1, NULL, '[Cell]![success] / [Cell]![attempts]', 'Success rate', 'Success rate', NULL);
INSERT INTO wmd_field_def VALUES (205, 1, 'E', 'S', 'nilmax', 2, NULL, '[BSC]![vendor]', 'BSC type', 'Type', NULL);
INSERT INTO wmd_field_def VALUES (301, 2, 'U', 'F', 'avgavg', 3, NULL, NULL, 'Double traffic', 'Traffic x2', NULL);
INSERT INTO wmd_field_def VALUES (302, 2, 'U', 'F', 'sumsum', 3, NULL, NULL, 'Traffic and drop rate', 'Mix', NULL);

INSERT INTO wmd_dict_name VALUES (101, 1, 'vendor');
INSERT INTO wmd_dict_name VALUES (102, 2, 'bsc_ref');
INSERT INTO wmd_dict_name VALUES (103, 2, 'drops');
INSERT INTO wmd_dict_name VALUES (104, 2, 'attempts');
INSERT INTO wmd_dict_name VALUES (105, 2, 'traffic');
INSERT INTO wmd_dict_name VALUES (106, 2, 'cell_name');
INSERT INTO wmd_dict_name VALUES (107, 2, 'duration');
INSERT INTO wmd_dict_name VALUES (108, 3, 'area');
INSERT INTO wmd_dict_name VALUES (201, 2, 'drop_rate');
INSERT INTO wmd_dict_name VALUES (202, 2, 'Nokia.success');
INSERT INTO wmd_dict_name VALUES (203, 2, 'Ericsson.success');
INSERT INTO wmd_dict_name VALUES (204, 2, 'success_rate');
INSERT INTO wmd_dict_name VALUES (205, 1, 'bsc_type');
INSERT INTO wmd_dict_name VALUES (301, 2, 'udc_traffic');
INSERT INTO wmd_dict_name VALUES (302, 2, 'udc_double');

INSERT INTO wmd_col_def VALUES (1, 'vendor', 101, NULL);
INSERT INTO wmd_col_def VALUES (2, 'bsc_ref', 102, 1);
INSERT INTO wmd_col_def VALUES (2, 'cell_name', 106, NULL);
INSERT INTO wmd_col_def VALUES (3, 'drops', 103, NULL);
INSERT INTO wmd_col_def VALUES (3, 'attempts', 104, NULL);
INSERT INTO wmd_col_def VALUES (3, 'traffic', 105, NULL);
INSERT INTO wmd_col_def VALUES (4, 'drops_day', NULL, NULL);
INSERT INTO wmd_col_def VALUES (5, 'area', 108, NULL);

INSERT INTO wmd_udc_def VALUES (301, '[Cell]![traffic] * 2', '[Cell]![traffic] * 2', 'V', 'N');
INSERT INTO wmd_udc_def VALUES (302, '[Cell]![udc_traffic] + [Cell]![drop_rate]', '[Cell]![udc_traffic] + [Cell]![drop_rate]', 'V', 'Y');
INSERT INTO wmd_udc_sbh_definition VALUES (301, 'BH1', '15');
INSERT INTO wmd_field_uuid VALUES ('5F0B7C2E-3A41-4D8E-9C6B-2E7A1F000301', 'Cell', 'udc_traffic');
INSERT INTO wmd_field_uuid VALUES ('5F0B7C2E-3A41-4D8E-9C6B-2E7A1F000302', 'Cell', 'udc_double');

INSERT INTO wmd_technology VALUES (1, 'GSM', 'G', 1, 'GSM radio');
INSERT INTO wmd_technology VALUES (2, 'UMTS', 'U', 2, 'UMTS radio');
INSERT INTO wmd_technology VALUES (3, 'LTE', 'L', 3, 'LTE radio');
INSERT INTO wmd_field_tech VALUES (301, 1);
INSERT INTO wmd_field_tech VALUES (301, 2);
INSERT INTO wmd_field_tech VALUES (302, 1);

INSERT INTO wmd_data_source VALUES (1, 0);
INSERT INTO wmd_data_source VALUES (2, 1);
INSERT INTO pm_user VALUES (1, 'admin');

INSERT INTO lc_loadmap VALUES ('BSC_NC', 'vendor');
INSERT INTO lc_loadmap VALUES ('CELL_NC', 'cell_name');
INSERT INTO lc_loadmap VALUES ('CELL_TRAFFIC', 'drops');
INSERT INTO lc_loadmap VALUES ('CELL_TRAFFIC', 'attempts');
INSERT INTO lc_loadmap VALUES ('REGION_INFO', 'area');

INSERT INTO wmn_context VALUES (1, 'R');
INSERT INTO wmn_context VALUES (2, 'X');
INSERT INTO wmn_entity_context VALUES (2, 1, 1);
INSERT INTO wmn_entity_context VALUES (1, 3, 1);
INSERT INTO wmn_entity_context VALUES (3, 2, 2);

INSERT INTO wm_system_values VALUES ('ForceOverrideCounterTimeAggregator', 'N');
INSERT INTO wm_system_values VALUES ('ForceSumSummarisation', 'N');
