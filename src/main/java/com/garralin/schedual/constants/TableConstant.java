/*
 * Names the three new-arable-land plot tables, for the plan, review and temporary libraries, that
 * FruitParseJob chooses between when it looks up a plot id.
 */
package com.garralin.schedual.constants;

public class TableConstant {

    /**
     * 计划库地块新增耕地范围
     */
    public static final String XZGDFW_JHK = "tb_project_gdbh_cbbcgd_jhk_xzgdfw";

    /**
     * 复核库地块新增耕地范围
     */
    public static final String XZGDFW_FHK = "tb_project_gdbh_cbbcgd_fhk_xzgdfw";

    /**
     * 临时库地块新增耕地范围
     */
    public static final String XZGDFW_LSK = "tb_project_gdbh_cbbcgd_lsk_xzgdfw";


}
