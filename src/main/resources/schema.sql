-- Run at every start (spring.sql.init.mode=always), so every statement may run again.

create table if not exists tb_sys_region (f_code varchar(32) primary key, f_name varchar(128));
create table if not exists tb_sys_dict_value (f_id varchar(64) primary key, f_dict_key varchar(64),
    f_item_value varchar(128), f_item_text varchar(128));

-- processes: an instance stands on one step of its process key
create table if not exists tb_zbph_process_step (f_id varchar(64) primary key, f_process_key varchar(64),
    f_step_order int, f_state_code varchar(32), f_related_roles varchar(512));
create table if not exists tb_zbph_process_instance (f_id varchar(64) primary key, f_process_key varchar(64),
    f_step_order int);
create table if not exists tb_zbph_bcgdlx_xmxx (f_id varchar(64) primary key, f_xzqdm varchar(32),
    f_process_id varchar(64), f_check_state varchar(32), f_iswy double precision, f_rule_status int);
create table if not exists tb_zbph_bcgdys_xmxx (f_id varchar(64) primary key, f_xzqdm varchar(32),
    f_process_id varchar(64), f_check_state varchar(32), f_iswy double precision, f_rule_status int);

-- indicator bank
create table if not exists tb_zbph_zbk_operate_detail (f_lsh varchar(64) primary key, f_gllsh varchar(64),
    f_czlx varchar(32), f_sync_flag varchar(8) default '0');
create table if not exists tb_zbph_zbk_input_detail (f_id varchar(64) primary key);
create table if not exists tb_zbph_zbk_output_detail (f_id varchar(64) primary key);
create table if not exists tb_zbph_zgck_xmxx (f_xmid varchar(64) primary key, f_xmmc varchar(256),
    f_cksid varchar(64), f_cklx varchar(32));
create table if not exists tb_zbph_zbk_qdl (f_dlbm varchar(32) primary key, f_dlmc varchar(128));

-- field checks and rule checks
create table if not exists tb_out_check_gty (f_id varchar(64) primary key, f_import_id varchar(64),
    f_project_id varchar(64), f_xmjd varchar(32), f_bsm varchar(64), f_dk_id varchar(64), f_state int,
    f_remark text, f_update_time timestamp);
create table if not exists tb_base_file (f_id varchar(64) primary key, f_relation_id varchar(64),
    f_relation_type varchar(64), f_upload_time timestamp, f_media_type varchar(16), f_file_type int,
    f_meta_data text, f_file_name varchar(256), f_create_path varchar(1024), f_file_format varchar(32));
create table if not exists tb_verify_task (f_id varchar(64) primary key, f_task_id varchar(64),
    f_custom_class varchar(256), f_status int, f_rule_status int, f_message text, f_project_id varchar(64));

-- field result packages and the maintenance period
create table if not exists tb_project_gdbh_cbbcgd_fruit_record (f_id varchar(64) primary key,
    f_path varchar(1024), f_name varchar(256), f_state int);
create table if not exists tb_project_rcjg_record (f_id varchar(64) primary key, f_project_id varchar(64),
    f_code varchar(64), f_process_id varchar(64), f_result_state int, f_judge_matter_time timestamp);
create or replace view v_project_rcjg_record as select f_id, f_project_id, f_code, f_process_id,
    f_result_state, f_judge_matter_time from tb_project_rcjg_record;
create table if not exists tb_project_rcjg_process (f_id varchar(64) primary key, f_record_id varchar(64),
    f_create_time timestamp);
create table if not exists tb_project_gdbh_cbbcgd_jhk_xzgdfw (f_id varchar(64) primary key,
    f_ys_xmbh varchar(64), f_dikuai_no varchar(64));
create table if not exists tb_project_gdbh_cbbcgd_fhk_xzgdfw (f_id varchar(64) primary key,
    f_ys_xmbh varchar(64), f_dikuai_no varchar(64));
create table if not exists tb_project_gdbh_cbbcgd_lsk_xzgdfw (f_id varchar(64) primary key,
    f_ys_xmbh varchar(64), f_dikuai_no varchar(64));
create table if not exists tb_project_gdbh_cbbcgd_jhk (f_id varchar(64) primary key, f_code varchar(64),
    f_process_id varchar(64), f_check_state varchar(32));
create table if not exists tb_project_gdbh_cbbcgd_fhk (f_id varchar(64) primary key, f_code varchar(64),
    f_process_id varchar(64), f_check_state varchar(32), f_check_result varchar(32));
create table if not exists tb_project_gdbh_cbbcgd_zbk_jd (f_id varchar(64) primary key,
    f_project_id varchar(64), f_process_id varchar(64), f_check_state varchar(32));
create table if not exists tb_project_gdbh_cbbcgd_zbk_hj (f_id varchar(64) primary key,
    f_project_id varchar(64), f_process_id varchar(64), f_check_state varchar(32), f_check_result varchar(32));
create table if not exists tb_project_gdbh_cbbcgd_hjsq_hjdk (f_id varchar(64) primary key, f_hj_id varchar(64),
    f_dikuai_no varchar(64));
